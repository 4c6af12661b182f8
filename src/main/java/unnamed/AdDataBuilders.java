/*
 * Hands out a new AdData.Builder from the Android ad services API on each call.
 */
package unnamed;

import android.adservices.common.AdData;

public final class AdDataBuilders {
    public static AdData.Builder newBuilder() {
        return new AdData.Builder();
    }
}
