/*
 * Holds one map region: its id and name, a set of polygon options, bounds, zoom level and z-index.
 * Equality and hashing use only the id and the name. Two instances that differ only in polygons or
 * zoom are equal and collapse to one entry in a hash set.
 */
package unnamed;

import com.google.android.gms.maps.model.PolygonOptions;

import java.util.HashSet;
import java.util.Set;

public class RegionData {

    public String regionId;
    public String regionName;
    /**
     * Starts as an empty set. setPolygonOptionsAndZoom replaces the reference, and the getter
     * returns the live set.
     */
    public Set<PolygonOptions> polygonOptions = new HashSet<>();
    public GeoBounds bound;

    public int zoomLevel;
    public float zIndex;

    public RegionData(String regionId, String regionName) {
        this.regionId = regionId;
        this.regionName = regionName;
    }

    public GeoBounds getBound() {
        return bound;
    }


    public Set<PolygonOptions> getPolygonOptions() {
        return polygonOptions;
    }

    public int getZoomLevel() {
        return zoomLevel;
    }

    public String getRegionId() {
        return regionId;
    }

    public String getRegionName() {
        return regionName;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        RegionData that = (RegionData) o;

        // A null id equals only a null id, so two regions with null ids and the same name are
        // equal.
        if (regionId != null ? !regionId.equals(that.regionId) : that.regionId != null)
            return false;
        return regionName != null ? regionName.equals(that.regionName) : that.regionName == null;
    }

    public float getZIndex() {
        return zIndex;
    }

    public void setBound(GeoBounds bound) {
        this.bound = bound;
    }

    public void setPolygonOptionsAndZoom(Set<PolygonOptions> polygonOptions, int zoomLevel) {
        this.polygonOptions = polygonOptions;
        this.zoomLevel = zoomLevel;
    }

    @Override
    public int hashCode() {
        // This must stay consistent with equals. Changing regionId or regionName while the object
        // sits in a hash set makes it unfindable. A null id contributes 0, which leaves just the
        // name's hash.
        int result = regionId != null ? regionId.hashCode() : 0;
        result = 31 * result + (regionName != null ? regionName.hashCode() : 0);
        return result;
    }

    public void setZIndex(float zIndex) {
        this.zIndex = zIndex;
    }

    @Override
    public String toString() {
        // zoomLevel is left out of this text.
        return "RegionData{" +
                "regionId='" + regionId + '\'' +
                ", regionName='" + regionName + '\'' +
                ", polygonOptions=" + polygonOptions +
                ", bound=" + bound +
                ", zIndex=" + zIndex +
                '}';
    }
}
