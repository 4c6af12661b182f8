/*
 * Spherical-earth geodesy on points stored as double arrays of {longitude, latitude} in degrees,
 * using a sphere of radius 6371.03 km. distance wraps haversineDistance at zero altitude.
 * distanceToSegment combines distance and bearing to find a point's cross-track distance to a
 * great-circle segment, and falls back to the nearer endpoint. destinationPoint moves a point
 * forward along a bearing for a given distance. mercatorY, MERCATOR_BOUNDS and MERCATOR_LIMIT_Y
 * describe the Mercator latitude limit.
 */
package unnamed;

public class GeoMath {
    public static final double MERCATOR_LIMIT_Y;

    /**
     * The second entry is atan(sinh(π)) in degrees, about 85.0511: the latitude whose Mercator y
     * equals 180.
     */
    public static final double[] MERCATOR_BOUNDS = {-180.0d, (Math.atan(Math.sinh(Math.PI)) * 180.0d) / Math.PI};

    static {
        // Static initializers run in text order, so this block must stay below MERCATOR_BOUNDS or
        // it reads a null array. ln(tan(φ/2+π/4)) is π here, so the limit comes out at 180, within
        // rounding.
        MERCATOR_LIMIT_Y = mercatorY(MERCATOR_BOUNDS[1]);
    }

    /**
     * p1 is the point and p2–p3 is the segment, all as {lon, lat} in degrees. The result is in km.
     */
    public static double distanceToSegment(double[] p1, double[] p2, double[] p3) {
        double distance = distance(p2, p1);
        double bearing = bearing(p2, p1) - bearing(p2, p3);
        // An angle above 90° at p2 or at p3 means the perpendicular foot falls outside the
        // segment, so the distance to the nearer endpoint is returned instead.
        if (Math.abs(Math.toDegrees(bearing)) > 90.0d || Math.abs(Math.toDegrees(bearing(p3, p1) - bearing(p3, p2))) > 90.0d) {
            return Math.min(distance, distance(p3, p1));
        }
        // Cross-track distance is asin(sin(d/R)·sin θ)·R, taken as an absolute value so the side
        // of the segment does not matter. Example: p2 (0,0), p3 (1,0), p1 (0.5,1) gives d ≈ 124.3
        // km, θ ≈ −63.4° and a result of about 111.2 km.
        return Math.abs(Math.asin(Math.sin(distance / 6371.03d) * Math.sin(bearing)) * 6371.03d);
    }

    public static double bearing(double[] p1, double[] p2) {
        double lat1 = Math.toRadians(p1[1]);
        double lat2 = Math.toRadians(p2[1]);
        double dLon = Math.toRadians(p2[0] - p1[0]);

        double sin_dLon = Math.sin(dLon);

        double x = Math.cos(lat2) * sin_dLon;
        double cos_lat1 = Math.cos(lat1);
        double y = (cos_lat1 * Math.sin(lat2)) -
                   (Math.sin(lat1) * Math.cos(lat2) * Math.cos(dLon));
        
        // The result is in radians, not degrees, measured clockwise from north. Example: from
        // (0,0) to (1,0), x = sin 1° and y = 0, which gives π/2, due east.
        return Math.atan2(x, y);
    }


    public static double distance(double[] p1, double[] p2) {
        // Altitude 0 puts both points on the 6371.03 km sphere. One degree of latitude comes out
        // at about 111.2 km.
        return haversineDistance(p1, p2, 0.0d);
    }

    // altitude is in metres, the result in kilometres
    public static double haversineDistance(double[] p1, double[] p2, double altitude) {
        double lat1 = Math.toRadians(p1[1]);
        double lon1 = Math.toRadians(p1[0]);
        double lat2 = Math.toRadians(p2[1]);
        double lon2 = Math.toRadians(p2[0]);
        double halfDlat = (lat2 - lat1) / 2.0;
        double halfDlon = (lon2 - lon1) / 2.0;
        double h = (Math.sin(halfDlat) * Math.sin(halfDlat)) +
                   (Math.cos(lat1) * Math.cos(lat2) * Math.sin(halfDlon) * Math.sin(halfDlon));
        // This equals asin(√h) but stays well conditioned even as h approaches 1 for nearly
        // antipodal points.
        double atan2 = Math.atan2(Math.sqrt(h), Math.sqrt(1.0 - h));
        // Altitude in metres raises the radius. For example, 1000 m gives 6372.03 km.
        return (altitude / 1000.0 + 6371.03) * (2.0 * atan2);
    }

    public static double[] destinationPoint(double[] start, double distanceKm, double bearingDegrees, double[] destination) {
        double lat1 = Math.toRadians(start[1]);
        double lon1 = Math.toRadians(start[0]);
        double bearing = Math.toRadians(bearingDegrees);
        // Angular distance in radians. For example, 111.2 km gives about 0.01745 rad, which is one
        // degree.
        double angularDistance = distanceKm / 6371.03;
        double sinLat1 = Math.sin(lat1);
        double cosAngular = Math.cos(angularDistance);
        double cosLat1 = Math.cos(lat1);
        double sinAngular = Math.sin(angularDistance);
        double lat2 = Math.asin(sinLat1 * cosAngular + cosLat1 * sinAngular * Math.cos(bearing));
        double y = Math.sin(bearing) * sinAngular * cosLat1;
        double x = cosAngular - (sinLat1 * Math.sin(lat2));
        double lon2 = lon1 + Math.atan2(y, x);
        // Normalizes longitude into [-180, 180). Adding 3π keeps the operand of Java's
        // sign-keeping % positive. Example: lon2 of 190° becomes 730 mod 360 − 180 = −170°.
        destination[0] = Math.toDegrees(((lon2 + 3.0d * Math.PI) % (2.0d * Math.PI)) - Math.PI);
        destination[1] = Math.toDegrees(lat2);
        // The caller's array is filled and returned. start is read in full before these writes, so
        // passing start as destination works.
        return destination;
    }


    public static boolean isInvalidCoordinate(double p1, double p2) {
        // True for NaN or infinity in either argument, or when the second argument (latitude) lies
        // beyond ±85. That cutoff sits slightly inside the 85.0511 Mercator bound.
        return Double.isNaN(p2) || Double.isNaN(p1) || Double.isInfinite(p2) || Double.isInfinite(p1) || p2 > 85.0d || p2 < -85.0d;
    }

    public static double mercatorY(double p_degr) {
        // Computes ln(tan(φ/2 + π/4)) in degrees. For example, latitude 0 maps to ln 1 = 0.
        return Math.toDegrees(Math.log(Math.tan((Math.toRadians(p_degr) / 2.0d) + 0.7853981633974483d)));
    }
}
