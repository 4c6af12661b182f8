package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The location store: one preferences file per saved location, the main (current) location being
 * {@code null}, whose file also holds the global settings.
 */
public class LocationUtils {

    public static String getPreferencesName(Context context, String locationId) {
        return locationId == null ? "main" : "location_" + locationId;
    }

    public static SharedPreferences getPreferences(Context context, String locationId) {
        return context.getSharedPreferences(getPreferencesName(context, locationId), Context.MODE_PRIVATE);
    }

    /** The stored position of a location as {lon, lat}; {-360, -360} when none is stored. */
    public static double[] queryCurrentLocation(Context context, String locationId) {
        SharedPreferences prefs = getPreferences(context, locationId);
        double[] lonLat = {-360D, -360D};
        try {
            lonLat[0] = Double.parseDouble(prefs.getString("longitude_new", "-360"));
            lonLat[1] = Double.parseDouble(prefs.getString("latitude_new", "-360"));
        } catch (NumberFormatException | NullPointerException e) {
            return new double[] {-360D, -360D};
        }
        return lonLat;
    }

    /** {lon, lat} within the ranges of a point on earth. */
    public static boolean isValidLocation(double[] lonLat) {
        return lonLat != null && lonLat.length >= 2 && lonLat[0] >= -180D && lonLat[0] <= 180D
                && lonLat[1] >= -90D && lonLat[1] <= 90D;
    }
}
