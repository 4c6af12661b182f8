// Stand-in for the Google Maps SDK (not served here): the settings a map fragment starts with.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.MapColorScheme;

public final class GoogleMapOptions {
    CameraPosition camera;
    int mapType = GoogleMap.MAP_TYPE_NORMAL;
    int mapColorScheme = MapColorScheme.LIGHT;

    /**
     * This setter, the next three and useViewLifecycleInFragment drop their argument; the SDK
     * keeps each option.
     */
    public GoogleMapOptions zoomControlsEnabled(boolean enabled) {
        return this;
    }

    public GoogleMapOptions compassEnabled(boolean enabled) {
        return this;
    }

    public GoogleMapOptions rotateGesturesEnabled(boolean enabled) {
        return this;
    }

    public GoogleMapOptions tiltGesturesEnabled(boolean enabled) {
        return this;
    }

    public GoogleMapOptions useViewLifecycleInFragment(boolean useViewLifecycle) {
        return this;
    }

    public GoogleMapOptions mapType(int mapType) {
        this.mapType = mapType;
        return this;
    }

    public GoogleMapOptions mapColorScheme(int colorScheme) {
        this.mapColorScheme = colorScheme;
        return this;
    }

    public GoogleMapOptions camera(CameraPosition camera) {
        this.camera = camera;
        return this;
    }
}
