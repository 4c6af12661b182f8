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

    public static String getName(Context context, String locationId) {
        return getPreferences(context, locationId).getString("name", context.getString(de.syrero.unwetter.gm.R.string.app_name));
    }
}
