/*
 * Starts an UpdateSignalsRequest.Builder for the given Uri. Any further settings and the build
 * call are left to the caller.
 */
package unnamed;

import android.adservices.signals.UpdateSignalsRequest;
import android.net.Uri;

public final class SignalsRequestFactory {

    public static UpdateSignalsRequest.Builder newSignalsBuilder(Uri uri) {
        UpdateSignalsRequest.Builder builder = new UpdateSignalsRequest.Builder(uri);
        return builder;
    }
}
