/*
 * At startup the application runs the base onCreate and passes itself to AppContextHolder and
 * AppUtils, then asks the Maps SDK for its latest renderer with itself as the callback. An
 * IllegalStateException from that request is logged instead of stopping startup. The SDK later
 * reports the renderer it chose through onMapsSdkInitialized, which only logs it.
 */
package unnamed;

import android.app.Application;
import android.util.Log;

import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapsSdkInitializedCallback;

public class MapsApplication extends Application implements OnMapsSdkInitializedCallback {
  @Override
  public void onCreate() {
    super.onCreate();
    AppContextHolder.init(this);
    AppUtils.initialize(this, "2");

    try {
      MapsInitializer.initialize(getApplicationContext(), MapsInitializer.Renderer.LATEST, this);
    } catch (IllegalStateException e) {
      // Ignored so that the app does not crash on start.
      Log.w("Unwetter", "MapsInitializer.initialize() issue", e);
    }
  }

  @Override
  public void onMapsSdkInitialized(MapsInitializer.Renderer renderer) {
    // Only LATEST and LEGACY produce a log line.
    switch (renderer) {
      case LATEST:
        Log.d("Unwetter", "The latest version of the renderer is used.");
        break;
      case LEGACY:
        Log.d("Unwetter", "The legacy version of the renderer is used.");
        break;
    }
  }
}
