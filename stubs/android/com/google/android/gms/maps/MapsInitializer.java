// Stand-in for the Google Maps SDK (a renderer that cannot run here): MapsInitializer only records that
// the SDK was initialised and reports the renderer to the callback.
package com.google.android.gms.maps;

import android.content.Context;

public final class MapsInitializer {
    public enum Renderer { LATEST, LEGACY }

    private MapsInitializer() {
    }

    public static synchronized int initialize(Context context, Renderer preferredRenderer,
            OnMapsSdkInitializedCallback callback) {
        if (callback != null) {
            // Echoes the asked renderer; the SDK reports the one it loaded.
            callback.onMapsSdkInitialized(preferredRenderer == null ? Renderer.LATEST : preferredRenderer);
        }
        return 0;
    }
}
