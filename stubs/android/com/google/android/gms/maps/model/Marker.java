// Stand-in for the Google Maps SDK (not served here): a marker kept by the map.
package com.google.android.gms.maps.model;

public final class Marker {
    private LatLng position;
    private final BitmapDescriptor icon;
    private final boolean visible;

    public Marker(MarkerOptions options) {
        this.position = options.position;
        this.icon = options.icon;
        this.visible = options.visible;
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
    }

    public boolean isVisible() {
        return visible;
    }

    public int getIconResource() {
        return icon == null ? 0 : icon.resourceId;
    }
}
