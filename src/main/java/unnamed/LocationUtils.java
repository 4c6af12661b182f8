/*
 * Stores every location in its own preferences file: the main location, given as null, in "main",
 * and saved ones in "location_<id>". The main file also holds the list of saved ids and the
 * device's last fix. Coordinates are kept as strings in the order {longitude, latitude}, with -360
 * for a value that is missing or unreadable, which isValidLocation rejects. Widgets are tied to
 * locations through each file's "widgets" set. Location checks are queued as unique WorkManager
 * work, so only one waits at a time.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;

import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import de.syrero.android.core.location.CheckLocationService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;

/**
 * The location store: one preferences file per saved location, the main (current) location being
 * {@code null}, whose file also holds the global settings.
 */
public class LocationUtils {

    /**
     * The context is not used. For example, id "3" maps to "location_3" and null maps to "main".
     */
    public static String getPreferencesName(Context context, String locationId) {
        return locationId == null ? "main" : "location_" + locationId;
    }

    public static SharedPreferences getPreferences(Context context, String locationId) {
        return context.getSharedPreferences(getPreferencesName(context, locationId), Context.MODE_PRIVATE);
    }

    public static String getName(Context context, String locationId) {
        // A saved location without a name yet (one being added) is "unnamed"; LocationSettingsFragment
        // recognises the adding by that name.
        return getPreferences(context, locationId).getString("name", context.getString(locationId == null
                ? de.syrero.unwetter.gm.R.string.loc_main : de.syrero.unwetter.gm.R.string.loc_unnamed));
    }

    // Stored positions, read by the position members below and the map picker: {longitude, latitude},
    // -360 marking a coordinate that is not set.

    public static double[] queryCurrentLocation(Context context, String locationId) {
        // "location_main_automatic" defaults to true, so a main location that was never configured
        // follows the device fix.
        SharedPreferences preferences = getPreferences(context, locationId);

        if (locationId == null && preferences.getBoolean("location_main_automatic", true)) {
            return getLastLocation(context, null);
        }

        // Manual positions come from the location's own "_new" keys. If a key is absent, that
        // coordinate becomes -360.
        return new double[]{parse(preferences.getString("longitude_new", null)),
                parse(preferences.getString("latitude_new", null))};
    }

    /**
     * Bounds are inclusive. The length check guards against short arrays. For example, {10.45,
     * 51.16} passes, while {-360, 51.16} fails on longitude.
     */
    public static boolean isValidLocation(double[] location) {
        return location != null && location.length >= 2
                && location[0] >= -180D && location[0] <= 180D
                && location[1] >= -90D && location[1] <= 90D;
    }

    // Position members: the device's last fix for the main location, its age, the check that
    // refreshes it, and the manual position's time.

    private static LocationUtils instance;

    /**
     * Created lazily and synchronized, so concurrent first calls share one instance. The context
     * is not used.
     */
    public static synchronized LocationUtils getInstance(Context context) {
        if (instance == null) {
            instance = new LocationUtils();
        }
        return instance;
    }

    /** The automatic position changes with the device: a new check fetches it at once. */
    public void locationChanged(Context context, String locationId) {
        // Only the main location in automatic mode triggers a forced check. Saved locations and a
        // manual main location are ignored.
        if (locationId == null
                && getPreferences(context, null).getBoolean("location_main_automatic", true)) {
            checkLocationService(context, true, "locationChanged");
        }
    }

    /** The device's last fix, {longitude, latitude}; -360 when there is none. */
    public static double[] getLastLocation(Context context, String locationId) {
        // locationId is ignored. The fix is always read from the main file's "_actual" keys.
        SharedPreferences preferences = getPreferences(context, null);

        return new double[]{parse(preferences.getString("longitude_actual", null)),
                parse(preferences.getString("latitude_actual", null))};
    }

    /** Stores a fix of the device as the main location's position, keeping the one before. */
    public static void storeLastLocation(Context context, Location location) {
        SharedPreferences preferences = getPreferences(context, null);
        SharedPreferences.Editor editor = preferences.edit();

        // The current values are read before anything is overwritten, so "_before" holds the
        // previous fix. On the very first fix they are null and -1, and putString with null
        // removes the key.
        editor.putString("longitude_actual_before", preferences.getString("longitude_actual", null));
        editor.putString("latitude_actual_before", preferences.getString("latitude_actual", null));
        editor.putLong("xytime_actual_before", preferences.getLong("xytime_actual", -1));
        editor.putString("longitude_actual", Double.toString(location.getLongitude()));
        editor.putString("latitude_actual", Double.toString(location.getLatitude()));
        editor.putLong("xytime_actual", System.currentTimeMillis());
        editor.apply();
    }

    /**
     * Only stages the value in the editor; the caller still has to apply or commit it.
     */
    public static void updateManualLocationTime(SharedPreferences.Editor editor) {
        editor.putLong("xytime_new", System.currentTimeMillis());
    }

    /** Milliseconds since the location's position was set; below 0 when unknown. */
    public static long getLocationAge(Context context, SharedPreferences preferences, String locationId) {
        // Automatic main reads "xytime_actual" from the main file. Every other case reads
        // "xytime_new" from the preferences passed in, which are expected to belong to locationId.
        boolean automatic = locationId == null
                && getPreferences(context, null).getBoolean("location_main_automatic", true);
        long time = automatic ? getPreferences(context, null).getLong("xytime_actual", -1)
                : preferences.getLong("xytime_new", -1);

        // For example, a time of 1000 at now 4000 gives 3000. A time later than now, after the
        // clock moves back, is clamped to 0. A missing time gives -1.
        return time < 0 ? -1 : Math.max(0, System.currentTimeMillis() - time);
    }

    public static void checkLocationService(Context context, String origin) {
        // The delay defaults to 0 and force defaults to false.
        checkLocationService(context, false, origin);
    }

    public static void checkLocationService(Context context, boolean force, String origin) {
        checkLocationService(context, force, origin, 0L);
    }

    /** Runs CheckLocationService after the delay; a newer request replaces a waiting one. */
    public static void checkLocationService(Context context, boolean force, String origin, long delayMs) {
        // force and origin travel to the worker as its input data.
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(CheckLocationService.class)
                .setInitialDelay(delayMs, TimeUnit.MILLISECONDS)
                .setInputData(new Data.Builder().putBoolean("force", force).putString("origin", origin).build())
                .build();

        // One unique name per package, with REPLACE, means a request that is still waiting is
        // cancelled by the next one. A burst of calls therefore ends in a single run with the last
        // call's values, even when a forced request is replaced by an unforced one.
        WorkManager.getInstance(context).enqueueUniqueWork(context.getPackageName() + "_checkLocation",
                ExistingWorkPolicy.REPLACE, request);
    }

    private static double parse(String value) {
        try {
            // A null or unparsable string gives -360. The string "NaN" parses to NaN, which also
            // fails every range comparison in isValidLocation.
            return value == null ? -360D : Double.parseDouble(value);
        } catch (NumberFormatException e) {
            return -360D;
        }
    }

    /** The centre of the country the warnings cover, {longitude, latitude}: the map's fallback. */
    public static double[] getCountryLocation(Context context) {
        // The context is not used, and the result is the same for every call.
        return new double[]{10.45D, 51.16D};
    }

    /** Whether a geocoder's feature name names a place, not a bare house number. */
    public static boolean isSubValid(String featureName) {
        // For example, "12" gives false and "Market Square" gives true. Null or an empty name
        // gives false.
        return featureName != null && featureName.length() > 0
                && !Character.isDigit(featureName.charAt(0));
    }

    /** Whether the location provider is on; a provider the device lacks counts as off. */
    public static boolean isProviderEnabled(LocationManager locationManager, String provider) {
        try {
            // A null LocationManager counts as off instead of throwing.
            return locationManager != null && locationManager.isProviderEnabled(provider);
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    /**
     * Two-letter codes, matched after the value is upper-cased.
     */
    private static final java.util.Set<String> EU_COUNTRIES = new java.util.HashSet<>(java.util.Arrays.asList(
            "AT", "BE", "BG", "HR", "CY", "CZ", "DK", "EE", "FI", "FR", "DE", "GR", "HU", "IE", "IT", "LV", "LT",
            "LU", "MT", "NL", "PL", "PT", "RO", "SK", "SI", "ES", "SE", "IS", "LI", "NO", "GB", "CH"));

    /**
     * Whether the user is probably in the EU/EEA (where personalised ads need consent): the SIM's
     * country, else the network's, else the locale's.
     */
    public static boolean isEuProbably(Context context) {
        String country = null;
        // ISO codes from telephony may be lower case. The Locale.US upper-casing avoids
        // locale-specific case rules.
        android.telephony.TelephonyManager tm = (android.telephony.TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            country = tm.getSimCountryIso();
            if (country == null || country.isEmpty()) {
                country = tm.getNetworkCountryIso();
            }
        }
        if (country == null || country.isEmpty()) {
            // The default locale's country can be empty, and then no code matches and the result
            // is false.
            country = java.util.Locale.getDefault().getCountry();
        }
        return EU_COUNTRIES.contains(country.toUpperCase(java.util.Locale.US));
    }

    /** The main location ({@code null}) followed by the saved ones (the global "locations" set). */
    public static String[] getLocationIds(Context context) {
        // The stored set is copied rather than changed, and the TreeSet sorts the ids as strings.
        // For example, {"2", "10", "1"} gives [null, "1", "10", "2"].
        Set<String> saved = getPreferences(context, null).getStringSet("locations", Collections.<String>emptySet());
        List<String> ids = new ArrayList<>();
        ids.add(null);
        ids.addAll(new TreeSet<>(saved));
        return ids.toArray(new String[0]);
    }

    /** The location a widget shows: the one whose "widgets" set holds its id; {@code null} (main) else. */
    public static String getLocationId(Context context, int appWidgetId) {
        // The main location is skipped, so a widget found in no saved location's set falls through
        // to null. If a widget appears in several sets, the first id in sorted order wins.
        for (String locationId : getLocationIds(context)) {
            if (locationId != null && getPreferences(context, locationId)
                    .getStringSet("widgets", Collections.<String>emptySet()).contains("" + appWidgetId)) {
                return locationId;
            }
        }
        return null;
    }

    /**
     * The widgets showing a location. The main location also has the placed widgets that no saved
     * location claims, since getLocationId gives them the main one.
     */
    public static int[] getWidgetIds(Context context, String locationId) {
        // The set is copied because the one returned by SharedPreferences must not be modified.
        // For the main location, this widget set is combined with every placed widget that no
        // saved location claims.
        Set<String> ids = new TreeSet<>(getPreferences(context, locationId)
                .getStringSet("widgets", Collections.<String>emptySet()));
        if (locationId == null) {
            for (int appWidgetId : WidgetUtils.getWidgetIds(context)) {
                if (getLocationId(context, appWidgetId) == null) {
                    ids.add("" + appWidgetId);
                }
            }
        }
        // The TreeSet orders the ids as strings, so "10" comes before "9". They are therefore
        // parsed and then sorted as numbers. A non-numeric entry makes parseInt throw.
        int[] widgetIds = new int[ids.size()];
        int i = 0;
        for (String id : ids) {
            widgetIds[i++] = Integer.parseInt(id);
        }
        Arrays.sort(widgetIds);
        return widgetIds;
    }

    /** Ties a widget to a location: its id leaves every other location's "widgets" set. */
    public static void setWidgetLocation(Context context, int appWidgetId, String locationId) {
        for (String id : getLocationIds(context)) {
            SharedPreferences preferences = getPreferences(context, id);
            // Works on a copy of the stored set. The match is null-aware, so the main location
            // takes part like any other. add and remove return false when nothing changes, and
            // only then is the write skipped.
            Set<String> widgets = new HashSet<>(preferences.getStringSet("widgets", Collections.<String>emptySet()));
            boolean changed = (id == null ? locationId == null : id.equals(locationId))
                    ? widgets.add("" + appWidgetId) : widgets.remove("" + appWidgetId);
            if (changed) {
                preferences.edit().putStringSet("widgets", widgets).apply();
            }
        }
    }

    /** An id no saved location has: the smallest positive number not in the "locations" set. */
    public static String getNewId(Context context) {
        // For example, {"1", "2", "4"} gives "3". The id is not reserved, so two calls made before
        // the new id is added to "locations" return the same value.
        Set<String> saved = getPreferences(context, null).getStringSet("locations", Collections.<String>emptySet());
        int id = 1;
        while (saved.contains(String.valueOf(id))) {
            id++;
        }
        return String.valueOf(id);
    }

    /** Whether a location is still saved: the main location ({@code null}) always is. */
    public static boolean locationIdExists(Context context, String locationId) {
        // A saved id is checked only against the main file's "locations" set.
        return locationId == null
                || getPreferences(context, null).getStringSet("locations", Collections.<String>emptySet()).contains(locationId);
    }

    /**
     * Looks up the locality (the town) of a location's position and keeps it under "locality";
     * null while the position is not set or nothing is found.
     */
    public static String queryLocality(Context context, String locationId) {
        // Geocoder.getFromLocation takes latitude first, so the indices are swapped from the
        // stored {longitude, latitude}. The lookup runs synchronously on the calling thread.
        double[] location = queryCurrentLocation(context, locationId);
        if (!isValidLocation(location)) {
            return null;
        }
        try {
            List<android.location.Address> addresses = new android.location.Geocoder(context)
                    .getFromLocation(location[1], location[0], 1);
            String locality = addresses == null || addresses.isEmpty() ? null : addresses.get(0).getLocality();
            // A lookup that finds no locality leaves any earlier stored "locality" in place.
            if (locality != null) {
                getPreferences(context, locationId).edit().putString("locality", locality).apply();
            }
            return locality;
        } catch (java.io.IOException | IllegalArgumentException e) {
            return null;
        }
    }
}
