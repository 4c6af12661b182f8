/*
 * Schedules a one-shot background weather check per location through WorkManager. scheduleCheck
 * first registers the location with the WeatherAlertRegistrar, passing a delay from
 * computeDelayMinutes. A non-negative duration returned by the registrar becomes the initial delay
 * of a network-constrained work request, tagged per location so a later call cancels the earlier
 * one. It then records the expected next run time in shared preferences and, depending on the
 * stored values, may set an analytics user property. computeDelayMinutes and
 * isBackgroundCheckEnabled reduce the location's settings to 0 or 1.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.work.BackoffPolicy;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import de.syrero.unwetter.gm.util.UnwetterCheckBackgroundJobService;

import java.util.concurrent.TimeUnit;

public class BackgroundCheckScheduler extends BaseService implements AppConstants {
    /**
     * Entry for checks not started by the user: forceServer is stored as false.
     */
    public static void schedule(Context context, String locationId, String origin) {
        scheduleCheck(context, locationId, false, origin);
    }

    public static void scheduleCheck(Context context, String locationId, boolean userCheck, String origin) {
        Data.Builder data = new Data.Builder();

        // A null locationId leaves the key out of the input data rather than storing null.
        if (locationId != null) {
            data.putString("locationId", locationId);
        }

        data.putBoolean("forceServer", userCheck);
        data.putString("origin", origin);

        RegistrarBase wr = WeatherAlertRegistrar.getInstance(context);

        StringBuilder error = new StringBuilder();

        // The delay passed in is 0 or 1 from computeDelayMinutes. A negative result from the
        // registrar skips all WorkManager and preference work below.
        int duration = wr.registerLocation(locationId, computeDelayMinutes(context, locationId), userCheck, error);

        if (duration >= 0) {
            // the expected next check time is stored with a 1.5x margin
            int expectedDuration = duration;
            // Example: a duration of 10 gives 15, and the cast truncates, so 3 gives 4; durations
            // of 0 and 1 are kept unchanged.
            if (duration > 1)
                expectedDuration = (int) (((double) duration) * 1.5d);


            try {
                // String concatenation turns a null locationId into the text null, so all
                // null-location checks share one tag.
                String periodicName = context.getPackageName() + "_checkBg_" + locationId;

                // Cancelling by the same tag before enqueueing replaces any earlier check
                // scheduled through this method for the same location.
                WorkManager.getInstance(context).cancelAllWorkByTag(periodicName);

                Constraints constraints = new Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .build();

                // Backoff starts at 150 seconds and grows exponentially when the worker asks to
                // retry. The initial delay is the registrar's duration, not expectedDuration.
                OneTimeWorkRequest worker = new OneTimeWorkRequest.Builder(UnwetterCheckBackgroundJobService.class)
                        .setConstraints(constraints)
                        .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 150, TimeUnit.SECONDS)
                        .setInitialDelay(duration, TimeUnit.MINUTES)
                        .setInputData(data.build())
                        .addTag(periodicName)
                        .build();

                WorkManager.getInstance(context).enqueue(worker);

                SharedPreferences prefs = LocationUtils.getPreferences(context, null);

                // -1 marks a value that was never stored.
                long schedulingLast = prefs.getLong("schedulingLast", -1);
                long schedulingWhen = prefs.getLong("schedulingWhen", -1);

                // scheduling is true when both values exist and either the last record is under 24
                // hours old or the stored next-run time lay within 30 minutes of it. Example:
                // schedulingLast 40 hours ago with schedulingWhen 20 minutes after it still
                // counts.
                boolean scheduling = schedulingLast != -1 && schedulingWhen != -1 && (System.currentTimeMillis() - schedulingLast < 24L * 60L * 60L * 1000L || Math.abs(schedulingWhen - schedulingLast) < 30L * 60L * 1000L);

                SharedPreferences.Editor edit = prefs.edit();

                // The long cast before multiplying keeps minutes-to-milliseconds from overflowing
                // int.
                edit.putLong("schedulingWhen", System.currentTimeMillis() + ((long) expectedDuration) * 60L * 1000L);

                // apply() writes asynchronously, so the value may not be on disk yet when this
                // method returns.
                edit.apply();

                // Only false is reported; a true outcome leaves the property untouched.
                if (!scheduling) {
                    Analytics.getInstance(context).setUserProperty("scheduling", "false");
                }
            } catch (Throwable ignored) {
                Log.w("Unwetter", "WorkManager not available");
                ErrorReporter.getInstance().logError(ignored);
            }
        }
    }

    /**
     * Checks the location at once in the background, as its scheduled check does; the check registers
     * it and replaces its pending check.
     */
    public static void checkNow(Context context, String locationId, boolean userCheck, String origin) {
        // Unlike scheduleCheck, no tag, delay or backoff is set, and this method cancels nothing
        // itself.
        Data.Builder data = new Data.Builder().putBoolean("forceServer", userCheck).putString("origin", origin);
        if (locationId != null) {
            data.putString("locationId", locationId);
        }
        WorkManager.getInstance(context).enqueue(new OneTimeWorkRequest.Builder(UnwetterCheckBackgroundJobService.class)
                .setConstraints(new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                .setInputData(data.build())
                .build());
    }

    /**
     * Returns 0 unless the privacy policy flag is set in the default preferences and the location
     * id exists; otherwise returns the per-location value of isBackgroundCheckEnabled, so the
     * result is 0 or 1.
     */
    public static int computeDelayMinutes(Context context, String locationId) {
        int duration = 0;

        SharedPreferences prefs = LocationUtils.getPreferences(context, null);

        if (prefs.getBoolean("privacyPolicy", false) && LocationUtils.locationIdExists(context, locationId)) {
            duration = isBackgroundCheckEnabled(context, locationId);
        }

        return duration;
    }

    /**
     * Returns 1 when the location should get background checks, else 0. It may also clear the
     * stored auto-disable state as a side effect.
     */
    public static int isBackgroundCheckEnabled(Context context, String id) {
        SharedPreferences prefs = LocationUtils.getPreferences(context, id);

        // enable_cb defaults to true when it was never set.
        boolean enabled = prefs.getBoolean("enable_cb", true);

        // While registration is auto-disabled, the result stays 0 until the check is enabled and
        // the user has been notified. After that the five gcm_registration keys are removed before
        // the checks continue.
        if (prefs.getBoolean("gcm_registration_auto_disabled", false)) {
            if (!enabled || !prefs.getBoolean("gcm_registration_user_notified", false)) {
                return 0;
            }

            prefs.edit()
                    .remove("gcm_registration_status")
                    .remove("gcm_registration_health_attempt")
                    .remove("gcm_registration_recheck_pending")
                    .remove("gcm_registration_auto_disabled")
                    .remove("gcm_registration_user_notified")
                    .apply();
        }

        // When hasPermission reports the notification permission missing, the check counts as
        // disabled, but widgets can still keep it on.
        if (enabled && !PermissionUtils.hasPermission(context, "android.permission.POST_NOTIFICATIONS")) enabled = false;

        boolean withData = WidgetUtils.hasWidgets(context, id);

        // Example: with enabled false and a widget present, the method still returns 1.
        if (!withData && !enabled) {
            return 0;
        }

        return 1;
    }
}
