// Stand-in for the Google Maps SDK (not served here): the colour schemes of the map.
package com.google.android.gms.maps.model;

public final class MapColorScheme {
    public static final int LIGHT = 0;
    public static final int DARK = 1;

    private MapColorScheme() {
    }
}
