/*
 * Removes a location by dropping its id from the shared "locations" set in the main preferences
 * and clearing every setting in the location's own preferences.
 */
package de.syrero.unwetter.gm.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;

import unnamed.LocationUtils;

/**
 * Removing a saved location.
 */
public class UnwetterLocationUtil {

    /**
     * Drops the id from the global "locations" set and clears the location's own settings.
     */
    public static void remove(Context context, String locationId) {
        SharedPreferences global = LocationUtils.getPreferences(context, null);
        // A copy, because the set SharedPreferences returns must not be modified; changing it in
        // place may not be saved.
        Set<String> locations = new HashSet<>(global.getStringSet("locations", new HashSet<String>()));
        // Removing an id that is not in the set changes nothing, but the location's own
        // preferences are still cleared.
        locations.remove(locationId);
        global.edit().putStringSet("locations", locations).apply();
        LocationUtils.getPreferences(context, locationId).edit().clear().apply();
    }
}
