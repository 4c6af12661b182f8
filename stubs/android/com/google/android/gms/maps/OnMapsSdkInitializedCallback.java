// Stand-in for the Google Maps SDK: the callback that MapsInitializer reports the renderer to.
package com.google.android.gms.maps;

public interface OnMapsSdkInitializedCallback {
    void onMapsSdkInitialized(MapsInitializer.Renderer renderer);
}
