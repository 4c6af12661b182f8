// Stand-in for the Google Maps SDK (not served here): a map that keeps its markers and camera, and
// turns a tap on its view into a point (Web Mercator around the camera) for the click listener.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {
    public static final int MAP_TYPE_NORMAL = 1;

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    private final List<Marker> markers = new ArrayList<>();
    private CameraPosition camera;
    private int mapType;
    private int mapColorScheme;
    private OnMapClickListener clickListener;
    private OnCameraChangeListener cameraListener;

    GoogleMap(GoogleMapOptions options) {
        camera = options.camera != null ? options.camera : new CameraPosition(new LatLng(0D, 0D), 2F);
        mapType = options.mapType;
        mapColorScheme = options.mapColorScheme;
    }

    public void setMapType(int type) {
        mapType = type;
    }

    public int getMapType() {
        return mapType;
    }

    public void setMapColorScheme(int colorScheme) {
        mapColorScheme = colorScheme;
    }

    public int getMapColorScheme() {
        return mapColorScheme;
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public void moveCamera(CameraUpdate update) {
        camera = update.apply(camera);
        if (cameraListener != null) {
            cameraListener.onCameraChange(camera);
        }
    }

    /**
     * Moves the camera at once and fires the listener like moveCamera; the SDK animates the change
     * over a default duration.
     */
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        cameraListener = listener;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        clickListener = listener;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options);
        markers.add(marker);
        return marker;
    }

    public List<Marker> getMarkers() {
        return markers;
    }

    /** A tap at pixel (x, y) of a view of the given size, whose centre shows the camera target. */
    void tap(float x, float y, int width, int height, float density) {
        double worldSize = 256D * density * Math.pow(2D, camera.zoom);
        double centerX = (camera.target.longitude + 180D) / 360D * worldSize;
        double sin = Math.sin(Math.toRadians(camera.target.latitude));
        double centerY = (0.5D - Math.log((1D + sin) / (1D - sin)) / (4D * Math.PI)) * worldSize;
        double px = centerX + (x - width / 2D);
        double py = centerY + (y - height / 2D);
        double lng = px / worldSize * 360D - 180D;
        double lat = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1D - 2D * py / worldSize))));
        if (clickListener != null) {
            clickListener.onMapClick(new LatLng(lat, lng));
        }
    }
}
