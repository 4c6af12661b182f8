/*
 * Receives Firebase push messages about weather warnings and decides, for each configured
 * location, whether the warning applies and when to alarm. handleMessage first records receipt
 * times in the shared preferences. A message flagged as initial only refreshes widgets or queues a
 * warning load. Any other message is stored or checked in WarningStore, then matched against each
 * location by region name or by polygon. Matched locations get their widget restarted and a debug
 * snapshot; if the warning is new and passes a location's filters, the earliest allowed time is
 * chosen, and the alarm is either started now or handed to FcmAlarmService. Locations whose
 * regions are not cached lead to downloads or deferred work instead.
 */
package de.syrero.unwetter.gm.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import de.syrero.unwetter.gm.UnwetterActivity;
import de.syrero.unwetter.gm.config.WarningFilterActivity;

import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.BackgroundCheckScheduler;
import unnamed.AppConstants;
import unnamed.Constants;
import unnamed.ErrorReporter;
import unnamed.HttpClient;
import unnamed.LocationUtils;
import unnamed.AppUtils;
import unnamed.RegionData;
import unnamed.RegionDatabase;
import unnamed.RegionLoader;
import unnamed.WarningStore;
import unnamed.WeatherAlertRegistrar;
import unnamed.WeekdayUtils;
import unnamed.WidgetUtils;

public class GcmIntentService extends FirebaseMessagingService implements AppConstants {

    /**
     * Keys of the message data. When INITIAL_FCM is "true", handleMessage takes the short path
     * near its start and never reaches the warning handling.
     */
    private static final String INITIAL_FCM = "initial_fcm";
    private static final String FCM_LAT = "lat";
    private static final String FCM_LON = "lon";
    private static final String FCM_REGIONS = "regions";

    /**
     * Builds the JSON snapshot that handleMessage saves as lastPotentialAlarm and lastAlarm. The
     * time fields are parsed as longs, so a non-numeric value throws NumberFormatException here. A
     * JSONException is logged and the partly filled object is still returned.
     */
    public static String debug(Map<String, String> params) {
        JSONObject jsonObject = new JSONObject();

        String regionId = params.get("regionId");
        String eId = params.get("eId");
        String cancellation = params.get("cancellation");
        String publishedStr = params.get("published");

        // Absent fields stay null, and org.json's put with a null value drops the key, so missing
        // fields are simply absent from the snapshot.
        Long published = (publishedStr != null) ? Long.parseLong(publishedStr) : null;

        String validFromStr = params.get("validFrom");
        Long validFrom = (validFromStr != null) ? Long.parseLong(validFromStr) : null;

        String validToStr = params.get("validTo");
        Long validTo = (validToStr != null) ? Long.parseLong(validToStr) : null;

        String expiresStr = params.get("expires");
        Long expires = (expiresStr != null)? Long.parseLong(expiresStr) : null;

        String severity = params.get("severity");

        String warningTypeId = params.get("warningTypeId");

        String certainty = params.get("certainty");

        String polygon = params.get("polygon");

        String polygonName = params.get("polygonName");

        String geoType = params.get("geoType");

        String lang = params.get("lang");

        String warningSource = params.get("warningSource");

        long now = System.currentTimeMillis();

        try {
            jsonObject.put("regionId", regionId);
            jsonObject.put("eId", eId);
            jsonObject.put("cancellation", cancellation);
            jsonObject.put("published", published);
            jsonObject.put("validFrom", validFrom);
            jsonObject.put("validTo", validTo);
            jsonObject.put("expires", expires);
            jsonObject.put("severity", severity);
            jsonObject.put("warningTypeId", warningTypeId);
            jsonObject.put("certainty", certainty);
            // Only whether a polygon was sent is kept, not its geometry.
            jsonObject.put("polygon", polygon != null);
            jsonObject.put("polygonName", polygonName);
            jsonObject.put("geoType", geoType);
            jsonObject.put("lang", lang);
            jsonObject.put("warningSource", warningSource);
            // Adds the time the snapshot was taken, which can differ from published.
            jsonObject.put("now", now);
        } catch (JSONException e) {
            ErrorReporter.getInstance().logError(e);
        }

        return jsonObject.toString();
    }

    /**
     * Handles a GCM
     *
     * @param params           GCM parameters
     * @param context       current context
     * @param isRealtime    whether this message was received in realtime
     */
    public static void handleMessage(Map<String, String> params, Context context, final boolean isRealtime) {

        // Nothing is recorded for a null or empty message, not even the receipt time.
        if (params == null || params.isEmpty()) {
            return;
        }

        SharedPreferences settings = LocationUtils.getPreferences(context, null);

        Calendar now = Calendar.getInstance();
        boolean alarmCandidate;
        SharedPreferences.Editor settingsEditor = settings.edit();
        // Every path below calls apply before it returns, so the receipt time is always saved.
        settingsEditor.putLong("gcm_lastReceived", now.getTimeInMillis());

        String initialFcm = params.get(INITIAL_FCM);
        if (initialFcm != null && initialFcm.equals("true")) {
            String regions = params.get(FCM_REGIONS);
            // The first initial message without regions only records gcm_firstReceived. Every
            // later one refreshes all widgets.
            if (regions == null) {
                if (!settings.contains("gcm_firstReceived")) {
                    settingsEditor.putLong("gcm_firstReceived", now.getTimeInMillis());
                } else {
                    UnwetterWidgetServiceGingerbread.startAll(context, System.currentTimeMillis());
                }
                settingsEditor.apply();
                return;
            }
            String[] locationIds = LocationUtils.getLocationIds(context);
            boolean hasWidgets = false;
            // Stops at the first location that has a widget; warnings are loaded only if at least
            // one exists.
            for (int i = 0; i < locationIds.length && !hasWidgets; i++) {
                hasWidgets = WidgetUtils.hasWidgets(context, locationIds[i]);
            }
            if (hasWidgets) {
                String lat = params.get(FCM_LAT);
                String lon = params.get(FCM_LON);
                // Built as lon then lat, the order LoadRegionWarnings reads from index 0 and 1.
                // When regions is present, lat and lon must be present and numeric.
                LoadRegionWarnings.enqueueLoad(context, new double[] {Double.parseDouble(lon), Double.parseDouble(lat)}, regions, null);
            }
            settingsEditor.apply();
            return;
        }

        settingsEditor.apply();

        String regionId = params.get("regionId");

        // A warning without regionId cannot be matched. It is reported with all its key=value
        // pairs and dropped.
        if (regionId == null) {
            StringBuilder builder = new StringBuilder();
            builder.append("no regionId [");

            for (String key : params.keySet()) {
                builder.append(key);
                builder.append("=");
                builder.append(params.get(key));
                builder.append(";");
            }

            builder.append("]");
            ErrorReporter.getInstance().logError(new IllegalStateException(builder.toString()));
            return;
        }

        // For ids not starting with "-" (so not the polygon marker "-1"), the name from the local
        // region database replaces the one sent. On failure the sent name is kept and the error is
        // only logged.
        if (params.containsKey("regionName") && !regionId.startsWith("-")) {
            RegionDatabase regionDatabase = null;
            try {
                regionDatabase = new RegionDatabase(context);
                regionDatabase.open();
                String regionName = regionDatabase.getRegionName(regionId);
                if (regionName != null) {
                    params.put("regionName", regionName);
                }
            } catch (Exception e) {
                Log.w("Unwetter", "error querying region name", e);
            } finally {
                if (regionDatabase != null) {
                    regionDatabase.close();
                }
            }
        }

        WarningStore warningStore = new WarningStore(context);
        try {
            warningStore.openDatabase();
            // In the deferred path the warning stays a candidate for an alarm only when the store
            // does not report it as seen.
            if (isRealtime) {
                // In realtime, the boolean from insertWarning decides whether the warning can
                // still raise an alarm. The newData timestamp marks that stored warnings changed.
                alarmCandidate = warningStore.insertWarning(params);
                settingsEditor.putLong("newData", now.getTimeInMillis());
                settingsEditor.apply();
            } else {
                alarmCandidate = !warningStore.isSeen(params);
            }
        } finally {
            warningStore.close();
        }

        String[] locationIds = LocationUtils.getLocationIds(context);
        // matchedLocationIds collects the locations the warning covers. notCachedLocationIds
        // collects locations whose regions are not known locally yet.
        Set<String> matchedLocationIds = new HashSet<String>(locationIds.length);
        Set<String> notCachedLocationIds = new HashSet<String>();

        // load regions for the current location(s)

        for (String locationId : locationIds) {

            double[] posCoord = null;
            // For the main location (null id) with automatic location on, the last known fix is
            // tried first. If it is invalid, the stored location is queried.
            if (locationId == null && settings.getBoolean("location_main_automatic", true)) {
                posCoord = LocationUtils.getLastLocation(context, null);
            }
            if (!LocationUtils.isValidLocation(posCoord)) {
                posCoord = LocationUtils.queryCurrentLocation(context, locationId);
            }
            // A location without a valid position is skipped completely, so it is neither matched
            // nor treated as uncached.
            if (!LocationUtils.isValidLocation(posCoord)) {
                continue;
            }

            if (!regionId.equals("-1")) {
                // A null or empty result means this position's regions are not cached, not that
                // the warning misses the location.
                Set<String> regionNames = RegionLoader.collectNamesAt(context, posCoord);

                if (regionNames != null && regionNames.size() > 0) {
                    if (regionNames.contains(regionId)) {
                        matchedLocationIds.add(locationId);
                    }
                } else {
                    notCachedLocationIds.add(locationId);
                }
            } else {
                String geoJS = params.get("polygon");
                String geoJSExclude = params.get("polygonExclude");

                if (geoJS == null) {
                    ErrorReporter.getInstance().logError(new IllegalStateException("regionId -1 and no polygon"));
                    // A polygon warning without a polygon ends the whole method, so no widget
                    // update or UI refresh follows.
                    return;
                }

                RegionData region = RegionLoader.parseRegionWithoutArray(context, geoJS, geoJSExclude, params.get("polygonName"));

                // A location matches if its point lies inside the polygon path or within the
                // region's zoom radius, even if it is outside the polygon.
                if (RegionLoader.buildPath(region).contains(posCoord[0], posCoord[1]) || RegionLoader.isWithinZoomRadius(region, posCoord, region.getZoomLevel())) {
                    matchedLocationIds.add(locationId);
                }
            }
        }

        // no matching location: load the missing regions
        if (matchedLocationIds.size() == 0) {
            // Only runs when no location matched. In realtime it never downloads; every uncached
            // location goes to deferred work.
            if (notCachedLocationIds.size() > 0) {
                for (String locationId : notCachedLocationIds) {
                    boolean loaded = false;
                    double[] posCoord = LocationUtils.queryCurrentLocation(context, locationId);
                    if (!isRealtime && AppUtils.isOnline(context)) {
                        try {
                            // Downloads synchronously. An IOException leaves loaded false, so the
                            // location falls back to the deferred load below.
                            Set<String> regionNames = RegionLoader.downloadRegionsAt(context, posCoord);
                            loaded = true;

                            if (regionNames != null && regionNames.size() > 0) {
                                // include the region in question?
                                if (regionNames.contains(regionId)) {
                                    matchedLocationIds.add(locationId);
                                }
                            }
                        } catch (IOException e) {
                            if (HttpClient.shouldReport(e)) {
                                ErrorReporter.getInstance().logError(e);
                            }
                            Log.w("Unwetter", "loadRegionsFilesToCache " + e.getClass().getName() + " " + e.getMessage(), e);
                        }
                    }

                    if (!loaded) {
                        // The location and this message's params go to a deferred region load,
                        // chained with a work request built by FcmAlarmService.
                        LoadUncachedRegionsForLocation.enqueueLoad(context, locationId, FcmAlarmService.createWorkRequest(context, locationId, params, System.currentTimeMillis(), false));
                    }
                }
            } else {
                // With no match and nothing uncached, a background check is scheduled for the main
                // location.
                BackgroundCheckScheduler.schedule(context, null, "GcmIntentService.notFound");
            }
        }

        // Only the exact string "true" counts as a cancellation; any other value or a missing key
        // does not.
        boolean cancellation = (params.get("cancellation") != null) && params.get("cancellation").equals("true");

        for (String locationId : matchedLocationIds) {
            SharedPreferences locationSettings;
            if (locationId == null) {
                locationSettings = settings;
            } else {
                locationSettings = LocationUtils.getPreferences(context, locationId);
            }
            SharedPreferences.Editor editor = locationSettings.edit();
            // Moves the previous snapshot to lastPotentialAlarmBefore, so the last two matching
            // warnings are kept per location.
            editor.putString("lastPotentialAlarmBefore", locationSettings.getString("lastPotentialAlarm", ""));
            editor.putString("lastPotentialAlarm", debug(params));
            editor.apply();

            // Every matched location's widget is refreshed, whether or not an alarm follows.
            UnwetterWidgetServiceGingerbread.start(context, locationId, System.currentTimeMillis());

            if (cancellation) {
                // A cancellation stops the notification whose id comes from location, warning
                // type, severity and geoType. It needs the same four values as the warning it
                // cancels.
                AlarmService.stop(context, AlarmService.getNotificationId(locationId, params.get("warningTypeId"), params.get("severity"), params.get("geoType")));
            }

            if (params.get("crop") != null && params.get("crop").equals("1")) {
                double[] coords = LocationUtils.queryCurrentLocation(context, locationId);
                LoadRegionWarnings.enqueueLoad(context, coords, regionId, null);
                // crop is removed after the first matched location, so the load is queued once per
                // message. Later snapshots and the alarm params no longer contain it.
                params.remove("crop");
            }
        }

        // Alarms only for a warning that is new or unseen, not a cancellation, and covering at
        // least one location.
        if (alarmCandidate && !cancellation && matchedLocationIds.size() != 0) {
            // find lowest delay
            Date lowest = null;
            String lowestId = null;

            for (String locationId : matchedLocationIds) {
                SharedPreferences locationSettings;
                if (locationId == null) {
                    locationSettings = settings;
                } else {
                    locationSettings = LocationUtils.getPreferences(context, locationId);
                }

                boolean enabled = locationSettings.getBoolean("enable_cb", true);
                List<String> enabledWarnings = WarningFilterActivity.getConfiguredFilterAsList(context, locationSettings);
                String warningTypeId = params.get("warningTypeId");
                String minSeverity = locationSettings.getString("severity_setting", "2");
                String severity = params.get("severity");
                String maxCertainty = locationSettings.getString("certainty_setting", "4");
                String certainty = params.get("certainty");

                // A null severity or certainty passes its check. For example, with the defaults
                // severity "3" passes (3 >= 2) and certainty "5" fails (5 > 4).
                if (enabled && enabledWarnings.contains(warningTypeId) && (severity == null || Integer.parseInt(severity) >= Integer.parseInt(minSeverity)) && (certainty == null || Integer.parseInt(certainty) <= Integer.parseInt(maxCertainty))) {

                    int timeStart = locationSettings.getInt("time_pref_from", 0);
                    int timeEnd = locationSettings.getInt("time_pref_till", 0);
                    if (timeStart == timeEnd) {
                        // Equal bounds mean no time window, so both become 0 and only the weekday
                        // limits the alarm.
                        timeStart = timeEnd = 0;
                    }

                    int weekdaysNumber = locationSettings.getInt("weekdays", 127);

                    String timezone = TimeZone.getDefault().getID();
                    // If the location may alarm right now, nothing can be earlier, so the search
                    // stops with the current time.
                    if (isValid(now, timeStart, timeEnd, weekdaysNumber, timezone)) {
                        lowest = now.getTime();
                        lowestId = locationId;
                        break;
                    }

                    // Both are epoch millis from the message. A value of 0 is treated as no limit
                    // by the checks below.
                    Long validTo = null;
                    if (params.get("validTo") != null) {
                        validTo = Long.parseLong(params.get("validTo"));
                    }
                    Long expires = null;
                    if (params.get("expires") != null) {
                        expires = Long.parseLong(params.get("expires"));
                    }

                    // calculate delay to the moment in the next day, when this would be valid

                    // next day that is valid
                    int hour = timeStart / 60;
                    // timeStart is in minutes of the day. For example, 390 gives hour 6 and minute
                    // 30, and 1320 gives 22:00.
                    int minute = timeStart - hour * 60;

                    // This is the window start for today in the device's default time zone.
                    Calendar alarmCal = Calendar.getInstance();
                    alarmCal.set(Calendar.HOUR_OF_DAY, hour);
                    alarmCal.set(Calendar.MINUTE, minute);
                    alarmCal.set(Calendar.SECOND, 0);
                    alarmCal.set(Calendar.MILLISECOND, 0);

                    // If today's start has already passed, the search begins tomorrow. It then
                    // moves forward to the first allowed weekday; with no day allowed, this
                    // location never alarms.
                    if (alarmCal.before(now)) {
                        alarmCal.add(Calendar.DAY_OF_MONTH, 1);
                    }

                    boolean[] weekdays = WeekdayUtils.toDays(weekdaysNumber);
                    // Moves forward at most seven days. After that the check below finds out
                    // whether any weekday is allowed.
                    for (int day = 0; day < 7 && !WeekdayUtils.containsDay(weekdays, alarmCal.get(Calendar.DAY_OF_WEEK)); day++) {
                        alarmCal.add(Calendar.DAY_OF_MONTH, 1);
                    }
                    if (!WeekdayUtils.containsDay(weekdays, alarmCal.get(Calendar.DAY_OF_WEEK))) {
                        continue;
                    }

                    // An alarm at or after validTo would come after the warning has ended.
                    if (validTo != null) {
                        if (validTo != 0 && alarmCal.getTimeInMillis() >= validTo) {
                            // no longer valid at that time - skip this location
                            continue;
                        }
                    }

                    if (expires != null) {
                        if (expires != 0 && alarmCal.getTimeInMillis() >= expires) {
                            // expired by that time - skip this location
                            continue;
                        }
                    }

                    // Keeps the earliest time over all locations. Ties keep the location found
                    // first.
                    if (lowest == null || alarmCal.getTime().before(lowest)) {
                        lowest = alarmCal.getTime();
                        lowestId = locationId;
                    }
                }
            }

            if (lowest == null) {
                // No location may alarm at any time, so only the screen is refreshed.
                UnwetterActivity.refresh();
                return;
            }

            if (lowest.after(now.getTime())) {
                // A later alarm is handed over with its time. The warning is not marked seen here.
                FcmAlarmService.schedule(context, lowestId, params, lowest.getTime(), false);
                UnwetterActivity.refresh();
                return;
            }

            WarningStore store = new WarningStore(context);
            try {
                store.openDatabase();
                // Marking it seen makes the deferred path's isSeen check treat the message as
                // handled, so a redelivered copy does not alarm again.
                store.markSeenByParams(params);
            } finally {
                store.close();
            }

            if (lowestId != null) {
                // A null lowestId is the main location, whose preferences are already in settings.
                settings = LocationUtils.getPreferences(context, lowestId);
            }

            // Any notification with the same id is stopped first, so the new alarm replaces it and
            // does not stack.
            AlarmService.stop(context, AlarmService.getNotificationId(lowestId, params.get("warningTypeId"), params.get("severity"), params.get("geoType")));

            SharedPreferences.Editor editor = settings.edit();
            editor.putString("lastAlarmBefore", settings.getString("lastAlarm", ""));
            editor.putString("lastAlarm", debug(params));
            editor.apply();

            // Starts the alarm with the chosen location's preferences.
            AlarmService.start(context, lowestId, settings, params, false);
            UnwetterActivity.refresh();
        } else {
            // No alarm, but stored warnings or widgets may have changed.
            UnwetterActivity.refresh();
        }
    }

    /**
     * The times are minutes of the day. A window with start > end wraps past midnight. For
     * example, 1320..360 accepts 1380 (23:00) and 300 (05:00) but not 720. Equal bounds accept
     * the whole day. In both cases the weekday must be allowed. A null timezone falls back to UTC for the minutes, while the weekday comes from time's
     * own calendar.
     */
    private static boolean isValid(Calendar time, long timeStart, long timeEnd, int weekdaysNumber, String timezone) {
        if (timeStart == timeEnd) {
            return WeekdayUtils.containsDay(WeekdayUtils.toDays(weekdaysNumber), time.get(Calendar.DAY_OF_WEEK));
        }

        TimeZone tz = Constants.UTC_TIME_ZONE;
        if (timezone != null) {
            tz = TimeZone.getTimeZone(timezone);
        }

        Calendar cal = Calendar.getInstance(tz);
        cal.setTimeInMillis(time.getTimeInMillis());
        // Minutes since midnight in the given zone. For example, 14:05 gives 845.
        long current = cal.get(Calendar.HOUR_OF_DAY) * 60L + cal.get(Calendar.MINUTE);

        // The end is exclusive. For example, 480..1020 accepts 600 but not 1020.
        boolean alarm = (timeStart < timeEnd && timeStart <= current && current < timeEnd) || (timeStart > timeEnd && (timeStart <= current || current < timeEnd));

        if (alarm) {
            int dayOfWeek = time.get(Calendar.DAY_OF_WEEK);
            boolean[] weekdays = WeekdayUtils.toDays(weekdaysNumber);
            return WeekdayUtils.containsDay(weekdays, dayOfWeek);
        }
        // Here alarm is false, so the time is outside the window.
        return alarm;
    }

    @Override
    public void onDeletedMessages() {
        super.onDeletedMessages();
        // Only logged. Warnings the server dropped are not fetched again here.
        Log.w("Unwetter", "Deleted messages on server.");
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        if (message == null)
        {
            // A null message is ignored.
            return;
        }

        // Copied into a mutable map because handleMessage writes regionName and removes crop.
        Map<String, String> params = new HashMap<String, String>(message.getData());
        // Messages arriving here are realtime, so the warning is inserted into the store.
        handleMessage(params, getApplicationContext(), true);
    }

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);

        // After a token change, the token is kept and a background check (which registers the
        // location again) is scheduled for every location.
        WeatherAlertRegistrar.getInstance(this).setRegistrationId(token);
        String[] locationIds = LocationUtils.getLocationIds(this);
        for (String locationId : locationIds) {
            BackgroundCheckScheduler.schedule(this, locationId, "GcmInstanceIDService");
        }
    }
}
