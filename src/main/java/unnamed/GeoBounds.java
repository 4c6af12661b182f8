/*
 * Holds a latitude/longitude box as four edge values in degrees, plus a display label, name and
 * region index. getBounds and getCenter compute Maps objects on their first call and cache them in
 * public fields, so later edits to the edges don't reach those two. contains and the span getters
 * read the edges afresh each time.
 */
package unnamed;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public class GeoBounds {
    public double south;
    public double west;
    public double north;
    public double east;

    public String label;
    public String name;
    public int regionIndex;

    public LatLng cachedCenter = null;
    public LatLngBounds cachedBounds = null;


    /**
     * Arguments come west, south, east, north, not in field order; swapping them silently builds a
     * different box.
     */
    public GeoBounds(double w, double s, double e, double n) {
        this.west = w;
        this.south = s;
        this.east = e;
        this.north = n;
    }

    public LatLngBounds getBounds() {
        if (cachedBounds == null) {
            LatLngBounds.Builder builder = LatLngBounds.builder();
            builder.include(new LatLng(north, east));
            builder.include(new LatLng(south, west));

            cachedBounds = builder.build();
        }
        return cachedBounds;
    }

    /**
     * Reads center[0] against west/east and center[1] against south/north, edges inclusive, with
     * no wrap across 180 degrees.
     */
    public boolean contains(double[] center) {
        return center[0] >= this.west && center[0] <= this.east
                && center[1] >= this.south && center[1] <= this.north;
    }

    public LatLng getCenter() {
        if (cachedCenter == null) {
            double lon = this.west + (this.east - this.west) / 2;
            double lat = this.south + (this.north - this.south) / 2;
            return cachedCenter = new LatLng(lat, lon);
        }
        return cachedCenter;
    }

    public double getWest() {
        return west;
    }

    public double getNorth() {
        return north;
    }

    public double getEast() {
        return east;
    }

    public double getSouth() {
        return south;
    }

    public double getLatSpan() {
        return north - south;
    }

    public double getLonSpan() {
        // Returns the smaller of the direct span and the span the other way round the globe: west
        // -170, east 170 gives direct 340 and wrapped -170+360-170 = 20, so 20.
        double direct = east - this.west;
        double wrapped = -(this.east - (this.west + 360.0));
        return direct < wrapped ? direct : wrapped;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getRegionIndex() {
        return regionIndex;
    }

    public void setRegionIndex(int regionIndex) {
        this.regionIndex = regionIndex;
    }

}
