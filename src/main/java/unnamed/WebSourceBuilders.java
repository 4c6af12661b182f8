/*
 * Starts a WebSourceParams builder for the given URI; the caller sets the remaining fields.
 */
package unnamed;

import android.adservices.measurement.WebSourceParams;
import android.net.Uri;

public final class WebSourceBuilders {
  public static WebSourceParams.Builder createSourceBuilder(Uri uri) {
    return new WebSourceParams.Builder(uri);
  }
}
