/*
 * Runs one-time migrations keyed by version code. upgradePreferences walks numbered steps in
 * ascending order, and most are gated by `current == N || installed < N`: a step runs when an
 * upgrade crosses N, and again on every call while the running version is exactly N. The steps
 * rewrite main, per-location and per-widget SharedPreferences, delete cached region CSV files and
 * database rows through deleteRegionFiles, reschedule background checks and refresh notification
 * channels. A final section runs on every call, and updateSdkPreferences handles SDK level changes
 * the same way.
 */
package unnamed;

import android.app.PendingIntent;
import android.app.backup.BackupManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;

import de.syrero.android.core.location.CheckLocationService;
import de.syrero.android.core.location.GeofenceReceiver;
import de.syrero.unwetter.gm.config.WarningFilterActivity;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Migrates stored settings and cached data when the app version or the SDK level changes.
 */
public class AppUpdater implements AppConstants {

    /**
     * Deletes cached region CSVs in the region directories of types 5 through 10, then the
     * matching rows in RegionDatabase. A file matches when its name ends in "_" + suffix + ".csv".
     * With suffix "74", "a_74.csv" matches but "a_174.csv" does not, because its last seven
     * characters are "174.csv". An empty list matches no file and passes an empty set to
     * deleteRegions.
     */
    public static void deleteRegionFiles(Context context, final ArrayList<String> suffixes) {
        CacheManager cm = CacheManager.getInstance(context);
        for (int type = 5; type <= 10; type++) {
            File[] files = cm.getRegionDir(type).listFiles(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String filename) {

                    for (String suffix : suffixes) {
                        boolean suf = filename.endsWith("_" + suffix + ".csv");
                        if (suf) {
                            return true;
                        }
                    }
                    return false;
                }
            });
            // listFiles returns null when the directory is missing or cannot be read, so that type
            // is skipped. The boolean result of each delete is ignored.
            if (files != null) {
                for (File file : files) {
                    file.delete();
                }
            }
        }

        // The HashSet drops duplicate suffixes before the database delete.
        Set<String> suf = new HashSet<>(suffixes);
        RegionDatabase database = null;
        // Any exception from opening or deleting is only logged, so the migration goes on. The
        // database is closed only if its constructor succeeded.
        try {
            database = new RegionDatabase(context);
            database.open();
            database.deleteRegions(suf);
        } catch (Exception e) {
            ErrorReporter.getInstance().logError(e);
        } finally {
            if (database != null) {
                database.close();
            }
        }

    }

    /**
     * Applies every upgrade step due between the installed version code and the current one, in
     * ascending order. Later steps read preferences written by earlier ones, for example
     * time_pref_from as minutes. Version 70 is handled near the end.
     */
    public static void upgradePreferences(Context context, int current, int installed) {

        Log.d("Unwetter", "Old version: " + installed + " New version: " + current);

        // Example: installed 60 and current 80 runs this step once. Installed 67 and current 67
        // runs it as well, because of the equality test.
        if (current == 67 || installed < 67) {

            CacheManager cm = CacheManager.getInstance(context);
            // Empties the whole cache before any preference is migrated.
            cm.clear();

            Log.d("Unwetter", "Doing Update...");

            SharedPreferences mainPrefs = LocationUtils.getPreferences(context, null);
            SharedPreferences defaultPrefs = PreferenceManager.getDefaultSharedPreferences(context);

            SharedPreferences.Editor edit = mainPrefs.edit();
            // If a stored value has a different type than the one read, the getter throws
            // ClassCastException. The rest of this step is then skipped, and the pending edits are
            // dropped when it fails before apply. This happens on a rerun at version 67, because
            // map_type is already stored as a String.
            try {

                // Converts the map type from an int to a string in place, so 3 becomes "3".
                int firstMapType = mainPrefs.getInt("map_type", 3);
                edit.remove("map_type");
                edit.putString("map_type", "" + firstMapType);

                // The push id is read before any edit, so UnregisterTask still gets the old
                // registration.
                String pushId = mainPrefs.getString("registration_id", null);

                edit.putBoolean("enable_cb", defaultPrefs.getBoolean("enable_cb", true));
                edit.putBoolean("time_cb", defaultPrefs.getBoolean("time_cb", true));
                // The old manual-location flag is inverted: manual false becomes automatic true.
                edit.putBoolean("location_main_automatic", !defaultPrefs.getBoolean("manual_location_cb", false));
                edit.putString("filter_cb", WarningFilterActivity.getDefaultWarningFilter(context));


                // Converts "H:M" text into minutes after midnight. The default "7:0" gives 7*60+0
                // = 420, and "23:0" gives 1380. A value without ':' makes substring throw
                // StringIndexOutOfBoundsException, which this catch does not handle.
                String value = defaultPrefs.getString("time_pref_from", "7:0");
                int idx = value.indexOf(':');
                edit.putInt("time_pref_from", Integer.parseInt(value.substring(0, idx)) * 60 + Integer.parseInt(value.substring(idx + 1)));

                value = defaultPrefs.getString("time_pref_till", "23:0");
                idx = value.indexOf(':');
                edit.putInt("time_pref_till", Integer.parseInt(value.substring(0, idx)) * 60 + Integer.parseInt(value.substring(idx + 1)));

                // The real sound setting is copied only when the moreSounds purchase flag is set.
                // Otherwise an enabled sound_cb maps to the default fake URI and a disabled one
                // maps to "".
                if (mainPrefs.getBoolean("moreSounds", false)) {
                    edit.putBoolean("iap_more_sounds", true);
                    edit.putString("sound_setting", mainPrefs.getString("sound_cb_more_real", ""));
                } else {
                    edit.putString("sound_setting", defaultPrefs.getBoolean("sound_cb", false) ? SoundPreferenceDialog.getDefaultFakeUri(context) : "");
                }

                if (mainPrefs.getBoolean("ignoreLocation", false)) {
                    edit.putBoolean("iap_remove_ads", true);
                }

                edit.putString("vibration_setting", AppConstants.DEFAULT_VIBRATION_SETTING);
                edit.putString("notification_setting", AppConstants.DEFAULT_NOTIFICATION_SETTING);
                edit.putBoolean("locationPermissionInitially", true);

                // This apply covers only mainPrefs. Widget and "warnings" preferences use their
                // own editors below.
                edit.apply();

                int[] ids = LocationUtils.getWidgetIds(context, null);

                // Resets the background theme of each widget to 0.
                for (int id : ids) {
                    SharedPreferences prefs = WidgetUtils.getPrefs(context, id);
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putInt("widgetTheme_bg", 0);
                    editor.apply();
                }

                // Wipes the entire "warnings" preference file.
                SharedPreferences oldPreferences = context.getSharedPreferences("warnings", Context.MODE_PRIVATE);
                SharedPreferences.Editor ed = oldPreferences.edit();
                ed.clear();
                ed.apply();

                LocationUtils.checkLocationService(context, true, "AppUpdater");
                BackgroundCheckScheduler.schedule(context, null, "AppUpdater");

                // Runs the unregister request for the old push id. sendUnregisterRequest does
                // nothing when the id is null.
                new UnregisterTask(context, pushId).execute(new Void[]{});

            } catch (ClassCastException e) {
                //ignore
            }
        }
        if (current == 72 || installed < 72) {
            SharedPreferences mainPrefs = LocationUtils.getPreferences(context, null);
            // When the time window was turned off, it is stored as 0 to 0 minutes.
            if (!mainPrefs.getBoolean("time_cb", true)) {
                SharedPreferences.Editor edit = mainPrefs.edit();

                edit.putInt("time_pref_from", 0);
                edit.putInt("time_pref_till", 0);
                edit.apply();
            }
        }
        {
            if (current == 95 || installed < 95) {
                // Runs the same two-phase cleanup as deleteRegionFiles, files first and then
                // database rows.
                CacheManager cm = CacheManager.getInstance(context);
                for (int type = 5; type <= 10; type++) {
                    File[] files = cm.getRegionDir(type).listFiles(new FilenameFilter() {
                        @Override
                        public boolean accept(File dir, String filename) {
                            // Same effect as deleteRegionFiles with the suffixes 74 and 87.
                            return filename.endsWith("_74.csv") || filename.endsWith("_87.csv");
                        }
                    });
                    if (files != null) {
                        for (File file : files) {
                            file.delete();
                        }
                    }
                }

                // Removes the database rows for the same two suffixes whose files were just
                // deleted.
                Set<String> suffixes = new HashSet<>();
                suffixes.add("74");
                suffixes.add("87");
                RegionDatabase database = null;
                try {
                    database = new RegionDatabase(context);
                    database.open();
                    database.deleteRegions(suffixes);
                } catch (Exception e) {
                    ErrorReporter.getInstance().logError(e);
                } finally {
                    if (database != null) {
                        database.close();
                    }
                }
            }
            if (current == 103 || installed < 103) {
                SharedPreferences prefs = LocationUtils.getPreferences(context, null);
                SharedPreferences.Editor edit = prefs.edit();
                edit.putBoolean("privacyPolicy_crash", true);
                edit.putBoolean("privacyPolicy_config", true);
                edit.putBoolean("privacyPolicy_update", true);
                edit.apply();
            }
            if (current == 110 || installed < 110) {
                NotificationHelper.registerNotificationChannels(context);
                NotificationHelper.refreshAllNotifications(context);
            }
            if (current == 112 || installed < 112) {
                // Builds 14 listed suffixes plus 62103 through 62188 inclusive (86 values), 100 in
                // all.
                ArrayList<String> suffixes = new ArrayList<String>();
                suffixes.add("50961");
                suffixes.add("50037");
                suffixes.add("50038");
                suffixes.add("33885");
                suffixes.add("33886");
                suffixes.add("34425");
                suffixes.add("34428");
                suffixes.add("34429");
                suffixes.add("34648");
                suffixes.add("37142");
                suffixes.add("37143");
                suffixes.add("37438");
                suffixes.add("37543");
                suffixes.add("37545");
                for (int i = 62103; i <= 62188; i++) {
                    suffixes.add(Integer.toString(i));
                }

                deleteRegionFiles(context, suffixes);
            }
            // On an ordinary upgrade this covers installed versions 113 and 114, and only on SDK
            // 21 or higher.
            if ((current == 115 || installed < 115) && installed >= 113 && AppUtils.getSdkInt() >= 21) {
                AppUtils.migrateApi21(context);
            }
            // Both parts hold together only when current is 117 and installed is at least 117.
            if ((current == 117 || installed < 117) && installed >= 117) {

                // Removes location updates still registered for the geofence receiver
                LocationFetcher locationFetcher = new LocationFetcher(context, true) {
                    // The PendingIntent must equal the one used when the updates were registered:
                    // the same GeofenceReceiver component, the action "none" and request code 0.
                    // Otherwise removeLocationUpdates matches nothing.
                    @Override
                    public void onLocationResult() {

                        try {
                            Intent geofenceIntent = new Intent(context, GeofenceReceiver.class);
                            geofenceIntent.setAction("none");
                            PendingIntent geofencePendingIntent = PendingIntent.getService(context, 0, geofenceIntent, PendingIntent.FLAG_UPDATE_CURRENT | AppUtils.getPendingIntentFlags(false));

                            Task removeTask = locationClient.removeLocationUpdates(geofencePendingIntent);
                            attachTask(removeTask);
                        } catch (Exception e) {
                            onFailure(e);
                        } catch (Throwable e) {
                            onFailure(new IllegalStateException("not started"));
                            throw e;
                        }
                    }

                };

                // Blocks the calling thread in awaitResult while TimeoutInterrupter watches it.
                // terminated is set both after a result and after an interrupt. An
                // InterruptedException ends the wait without being rethrown.
                AtomicBoolean terminated = new AtomicBoolean(false);
                Thread threadToInterrupt = Thread.currentThread();
                new CheckLocationService.TimeoutInterrupter(threadToInterrupt, terminated).start();

                try {
                    locationFetcher.awaitResult();
                    terminated.set(true);
                } catch (final InterruptedException e) {
                    terminated.set(true);
                }
            }
            // On an ordinary upgrade this covers installed versions 115 through 122 on SDK 21 or
            // higher. It repeats the API 21 migration for that range.
            if ((current == 123 || installed < 123) && installed >= 115 && AppUtils.getSdkInt() >= 21) {
                AppUtils.migrateApi21(context);
            }
            if (current == 141 || installed < 141) {
                BackgroundCheckScheduler.scheduleCheck(context, null, true, "AppUpdater");
            }
            if (current == 157 || installed < 157) {
                // commit writes synchronously, so each location's locality is removed before
                // queryLocality looks it up again.
                String[] locationIds = LocationUtils.getLocationIds(context);
                for (final String locationId : locationIds) {
                    SharedPreferences prefs = LocationUtils.getPreferences(context, locationId);
                    SharedPreferences.Editor edit = prefs.edit();
                    edit.remove("locality");
                    edit.commit();

                    LocationUtils.queryLocality(context, locationId);
                }
            }
            if (current == 160 || installed < 160) {
                NotificationHelper.registerNotificationChannels(context);
            }
            if (current == 166 || installed < 166) {
                String[] locationIds = LocationUtils.getLocationIds(context);
                for (final String locationId : locationIds) {
                    SharedPreferences prefs = LocationUtils.getPreferences(context, locationId);
                    SharedPreferences.Editor edit = prefs.edit();
                    edit.remove("locality");
                    edit.commit();
                }
            }
            if ((current == 167 || installed < 167) && AppUtils.getSdkInt() >= 29) {
                SharedPreferences prefs = LocationUtils.getPreferences(context, null);
                SharedPreferences.Editor edit = prefs.edit();
                edit.putBoolean("locationPermissionInitially", true);
                edit.apply();
            }
            if (current == 178 || installed < 178) {
                SharedPreferences prefs = LocationUtils.getPreferences(context, null);
                SharedPreferences.Editor edit = prefs.edit();
                if (prefs.getBoolean("locationPermissionInitially", false)) {
                    edit.putBoolean("locationPermissionShown", false);
                    edit.putBoolean("locationBackgroundPermissionShown", false);
                } else {
                    edit.putBoolean("locationPermissionShown", true);
                }
                edit.apply();
            }
            if (current == 183 || installed < 183) {
                ArrayList<String> suffixes = new ArrayList<String>();
                // Builds 60001 through 60058 (58 values) plus 32 listed ids. 60055 appears in
                // both, and deleteRegionFiles dedups it.
                for (int i = 60001; i <= 60058; i++) {
                    suffixes.add(Integer.toString(i));
                }
                int[] state_region_ids = new int[] {
                        532, 463, 460, 458, 466, 452, 467, 462, 448, 457, 455, 464, 442, 530, 441, 461, 531, 459, 456, 465, 454, 443, 439, 440, 453, 60055, 446, 449, 444, 450, 445, 438};
                for (int state_region_id : state_region_ids) {
                    suffixes.add(Integer.toString(state_region_id));
                }

                deleteRegionFiles(context, suffixes);
            }


            // This one editor collects main-preference changes from the remaining steps and is
            // applied at the end. Reads through prefs see stored values, not its pending edits.
            SharedPreferences prefs = LocationUtils.getPreferences(context, null);
            SharedPreferences.Editor edit = prefs.edit();

            if (current == 202 || installed < 202) {
                if (prefs.getString("theme", null) == null) {
                    edit.putString("theme", "0");
                }
            }
            if (current == 218 || installed < 218) {
                String prefix = "android.resource://" + context.getPackageName() + "/";

                String[] locationIds = LocationUtils.getLocationIds(context);
                for (String locationId : locationIds) {
                    SharedPreferences locationPrefs = LocationUtils.getPreferences(context, locationId);
                    SharedPreferences.Editor locEdit = locationPrefs.edit();
                    // Each location that had a time window is reset to 420 to 1380 minutes, that
                    // is 7:00 to 23:00.
                    if (locationPrefs.contains("time_pref_from") || locationPrefs.contains("time_pref_till")) {
                        locEdit.putInt("time_pref_from", 7 * 60);
                        locEdit.putInt("time_pref_till", 23 * 60);
                    }
                    String uri = SoundPreferenceDialog.getSoundSetting(context, locationPrefs);
                    // Sound URIs that point at this package's resources are rewritten to the
                    // fake-URI form.
                    if (uri != null && uri.startsWith(prefix)) {
                        locEdit.putString("sound_setting", SoundPreferenceDialog.toFakeUri(context, uri));
                    }

                    locEdit.apply();

                    // These flags are written inside the location loop, so they are not set when
                    // there are no locations.
                    edit.putBoolean("privacyPolicyHowTo", true);
                    if (!LocationUtils.isEuProbably(context)) {
                        edit.putBoolean("privacyPolicy_ads_personalized", true);
                    }

                }
            }
            if (current == 242 || installed < 242) {
                // A disabled window becomes 0 to 0. An enabled window whose start equals its end,
                // such as 0 and 0, switches time_cb off.
                if (!prefs.getBoolean("time_cb", true)) {
                    edit.putInt("time_pref_from", 0);
                    edit.putInt("time_pref_till", 0);
                    edit.apply();
                } else if (prefs.getInt("time_pref_from", 0) == prefs.getInt("time_pref_till", 0)) {
                    if (prefs.getBoolean("time_cb", true)) {
                        edit.putBoolean("time_cb", false);
                        edit.apply();
                    }
                }
            }
            if (current == 258 || installed < 258) {
                // weatherOnce records whether any weatherForecast value was ever stored.
                edit.putBoolean("weatherOnce", prefs.contains("weatherForecast"));
            }
            if (current == 264 || installed < 264) {
                FirebaseMessaging.getInstance().setAutoInitEnabled(true);
                // Analytics collection follows the googleAnalytics preference and defaults to off.
                Analytics.getInstance(context).setCollectionEnabled(prefs.getBoolean("googleAnalytics", false));
            }

            // This step has no version gate and runs on every call. Locations with an internal or
            // TTS sound URI get a plain notification, and the last flag is true for upgrades
            // crossing 223. A non-numeric notification_setting makes parseInt throw.
            String[] locationIds = LocationUtils.getLocationIds(context);
            for (String locationId : locationIds) {
                SharedPreferences locationPrefs = LocationUtils.getPreferences(context, locationId);
                String uri = SoundPreferenceDialog.getSoundSetting(context, locationPrefs);
                if (uri != null && (uri.startsWith("http://unwetter.internal.") || uri.equals(SettingsFragment.ttsUri))) {
                    String locationName = LocationUtils.getName(context, locationId);
                    int notificationSetting = Integer.parseInt(locationPrefs.getString("notification_setting", AppConstants.DEFAULT_NOTIFICATION_SETTING));
                    String color = locationPrefs.getString("notificationColor", "0xFFFF0000");
                    NotificationHelper.showPlainNotification(context, locationId, locationName, notificationSetting, color, uri, (current == 223 || installed < 223));

                }
            }
            // lastVersion is written only when the version actually changed.
            if (installed != current) {
                edit.putInt("lastVersion", current);
            }
            // Obsolete keys are removed on every call. The single apply then commits them together
            // with all pending edits of this editor.
            edit.remove("geofencing");
            edit.remove("receiver");
            edit.remove("xberlinx");
            edit.remove("debugWidget");
            edit.remove("xbackgroundx");
            edit.remove("xwidgetx");
            edit.apply();

            if (current == 70 || installed < 70) {
                BackgroundCheckScheduler.scheduleCheck(context, null, true, "AppUpdater");
            }

            // Asks the backup service to schedule a backup of the changed data.
            new BackupManager(context).dataChanged();
        }

    }

    /**
     * Runs SDK-level migrations when the device's API level rises. Going from 24 to 26 runs both
     * steps, while 26 to 28 runs neither. lastSdk is always stored as current.
     */
    public static void updateSdkPreferences(Context context, int current, int installed) {
        if (current >= 25 && installed < 25) {
            NotificationHelper.registerNotificationChannels(context);
        }
        if (current >= 26 && installed < 26) {
            NotificationHelper.refreshAllNotifications(context);
        }
        SharedPreferences prefs = LocationUtils.getPreferences(context, null);
        SharedPreferences.Editor edit = prefs.edit();

        edit.putInt("lastSdk", current);
        edit.apply();
    }

    /**
     * Carries the context and old registration id into doInBackground, which sends the unregister
     * request. The pre- and post-execute hooks only call super.
     */
    public static class UnregisterTask
            extends BaseAsyncTask<Void, Void, Void> {
        public Context context;

        public String registrationId;

        public UnregisterTask(Context context, String registrationId) {
            super();
            this.context = context;
            this.registrationId = registrationId;
        }

        @Override
        public Void doInBackground(Void... args) {
            sendUnregisterRequest(context, registrationId);
            return null;
        }

        @Override
        public void onPostExecute(Void nothing) {
            super.onPostExecute(nothing);
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
        }
    }

    /**
     * A null id sends nothing. Otherwise it builds "method=unregister" plus the id parameter, and
     * sends it with the package name and the notification channel id.
     */
    public static void sendUnregisterRequest(final Context context, final String registrationId) {
        if (registrationId == null) {
            return;
        }
        StringBuilder params = new StringBuilder();
        params.append("method").append("=unregister");
        WeatherProxyClient.appendParam(params, "id", registrationId);
        HttpClient.sendRequest("https://www.weather-proxy.example/RainProxy/SevereWeatherProxy?", context, params, context.getPackageName(), NotificationHelper.getChannelId(context));
    }

}
