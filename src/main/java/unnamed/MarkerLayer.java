/*
 * Keeps one Google Maps marker per RegionTracker point on a map, plus an optional position marker.
 * points and markers are parallel arrays of equal length, which setPoints replaces together when
 * the point count changes. Markers stay null until a map is set and redrawMarkers adds them. The
 * focused flag picks the marker and dot icons, and setFocused restyles existing markers. dispose
 * removes every marker and marks the layer disposed.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.content.Context;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

@SuppressLint("ViewConstructor")
public class MarkerLayer implements AppConstants {

    public Context context;
    public GoogleMap map;
    /**
     * Parallel to markers: slot i of each refers to the same point, and redrawMarkers tags marker
     * i with i.
     */
    public RegionTracker[] points;
    public Marker[] markers;
    public int selected = 0;
    public boolean focused = true;
    public boolean disposed = false;
    public Marker positionMarker = null;

    /**
     * Points are stored before the map, so the setMap call below redraws them; with a null map,
     * markers stay unset until setMap gets a real map.
     */
    public MarkerLayer(Context context, RegionTracker[] points, int selected, GoogleMap map) {
        this.context = context;
        setPoints(points, selected);
        setMap(map);
    }

    public void setPositionMarker(String title, double[] location) {
        // Without a map there is nothing to put the marker on; a call after setMap creates it.
        if (map == null) {
            return;
        }
        // location holds longitude at index 0 and latitude at index 1, so the pair is swapped into
        // LatLng order.
        LatLng latlng = new LatLng(location[1], location[0]);
        // The dot icon is picked only when the marker is created; later calls move and retitle it
        // but keep that icon, and setFocused does not change it.
        if (positionMarker == null) {
            positionMarker = map.addMarker(new MarkerOptions().position(latlng).title(title).icon(
                    BitmapDescriptorFactory.fromResource(focused ? R.drawable.dot_focused
                            : R.drawable.dot)));
        } else {
            positionMarker.setPosition(latlng);
            positionMarker.setTitle(title);
        }
    }

    public void dispose() {
        // The finally block sets disposed even if a removal throws something other than
        // IllegalArgumentException.
        try {
            if (markers != null) {
                for (final Marker m : markers) {
                    // An IllegalArgumentException from one marker's removal is swallowed so the
                    // remaining markers are still removed.
                    try {
                        if (m != null) {
                            m.remove();
                        }
                    } catch (IllegalArgumentException e) {
                    }
                }
            }
            if (positionMarker != null) {
                removeMarker();
            }
        } finally {
            disposed = true;
        }
    }

    /**
     * Clearing the field makes a later setPositionMarker create a new marker with the icon for the
     * current focus state.
     */
    public void removeMarker() {
        if (positionMarker != null) {
            positionMarker.remove();
            positionMarker = null;
        }
    }

    /**
     * Only a real change restyles. Null markers, as before any map is set, are skipped.
     * Precondition: points and markers are non-null and of equal length.
     */
    public void setFocused(boolean focused) {
        if (focused != this.focused) {
            this.focused = focused;

            for (int i = 0; i < points.length; i++) {
                final Marker m = markers[i];

                if (m != null) {
                    if (this.focused) {
                        m.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.marker));
                    } else {
                        m.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.marker_defocused));
                    }

                    // Anchor 0.5, 0.5 centers the icon on the position, the same anchor
                    // redrawMarkers uses.
                    markers[i].setAnchor(0.5f, 0.5f);
                }
            }
        }
    }

    /**
     * With no points array yet, a one-element array is made and index is forced to 0, whatever was
     * passed. An existing marker is moved to the new point and retagged; a null slot draws nothing
     * until redrawMarkers runs.
     */
    public void setPoint(RegionTracker point, int index) {
        if (points == null) {
            points = new RegionTracker[1];
            markers = new Marker[points.length];
            index = 0;
        }
        points[index] = point;
        if (markers[index] != null) {
            final double[] location = point.getPosition();
            final LatLng latlng = new LatLng(location[1], location[0]);
            markers[index].setPosition(latlng);
            markers[index].setTag(index);
        }
    }

    /**
     * Icons here follow focused, not selected; selected is only stored. Unlike setFocused, the
     * loop does not skip null markers, so every slot must already be filled by redrawMarkers.
     */
    public void setIconStyle(int selected) {
        if (selected != this.selected && map != null) {
            this.selected = selected;

            for (int i = 0; i < points.length; i++) {
                if (focused) {
                    markers[i].setIcon(BitmapDescriptorFactory.fromResource(R.drawable.marker));
                } else {
                    markers[i].setIcon(BitmapDescriptorFactory
                            .fromResource(R.drawable.marker_defocused));
                }

                markers[i].setAnchor(0.5f, 0.5f);
            }
        }
    }

    public void setPoints(RegionTracker[] points, int selected) {
        // redraw is true on the first call or when the count changes. For example, going from 3
        // points to 5 removes the three old markers and makes five empty slots, while 3 to 3 only
        // moves the existing markers through setPoint.
        final boolean redraw = this.points == null || this.points.length != points.length;

        if (redraw) {
            this.points = new RegionTracker[points.length];
            if (markers != null) {
                for (final Marker m : markers) {
                    if (m != null) {
                        m.remove();
                    }
                }
            }
            markers = new Marker[points.length];
        }

        this.selected = selected;

        for (int i = 0; i < points.length; i++) {
            setPoint(points[i], i);
        }

        // Same-size updates skip this, since setPoint has already moved each marker.
        if (redraw && map != null) {
            redrawMarkers();
        }
    }

    /**
     * A null map is ignored, so any previous map and its markers stay in place.
     */
    public void setMap(GoogleMap map) {
        if (map != null) {
            this.map = map;
            redrawMarkers();
        }
    }

    /**
     * Removes all old markers, then adds one per point with the icon for the current focus state,
     * a shared title, and the point index as tag. It needs a non-null map and points, and markers
     * must be at least as long as points.
     */
    public final void redrawMarkers() {
        if (markers != null) {
            for (final Marker m : markers) {
                if (m != null) {
                    m.remove();
                }
            }
        }
        for (int i = 0; i < points.length; i++) {
            final double[] location = points[i].getPosition();

            final MarkerOptions markerOptions = new MarkerOptions();
            markerOptions.anchor(0.5f, 0.5f);

            if (focused) {
                markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.marker));
            } else {
                markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.marker_defocused));
            }

            markerOptions.draggable(false);
            markerOptions.title(context.getString(R.string.marker_title));
            // Index 1 is latitude and index 0 longitude, as in setPositionMarker.
            markerOptions.position(new LatLng(location[1], location[0]));

            markers[i] = map.addMarker(markerOptions);
            markers[i].setTag(i);
        }
    }
}
