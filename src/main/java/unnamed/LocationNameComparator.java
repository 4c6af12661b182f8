/*
 * Sorts location ids by their display names, ignoring case. Every comparison reads both names from
 * preferences through the app-wide context.
 */
package unnamed;

import android.content.Context;

import java.util.Comparator;

/**
 * Orders location ids by the locations' names.
 */
public class LocationNameComparator implements Comparator<String> {
    @Override
    public int compare(String id1, String id2) {
        Context context = AppContextHolder.getAppContext();
        return LocationUtils.getName(context, id1).compareToIgnoreCase(LocationUtils.getName(context, id2));
    }
}
