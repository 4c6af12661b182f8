/*
 * Static checks of device and app state that background work consults: battery saver, the app
 * standby bucket, and whether a location's alarms arrive by push. Each check falls back to a fixed
 * answer (false or -1) when the system service or API level is not there.
 */
package unnamed;

import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.os.Build;
import android.os.PowerManager;

/**
 * Base of the background helpers: the device state that decides how background work runs.
 */
public class BaseService {

    /**
     * is battery saver on?
     * @param context the context
     * @return true if so
     */
    public static boolean isPowerSaveMode(final Context context) {
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        return powerManager != null && powerManager.isPowerSaveMode();
    }

    /**
     * the app standby bucket (API 28+).
     * @param context the context
     * @return the bucket, -1 if unknown
     */
    public static int getStandbyBucket(final Context context) {
        // Standby buckets exist from API 28. The answer is -1 below that level and also when the
        // service is missing.
        if (Build.VERSION.SDK_INT < 28) {
            return -1;
        }
        UsageStatsManager manager = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);
        return manager == null ? -1 : manager.getAppStandbyBucket();
    }

    /**
     * Whether alarms of a location come by push: there is a registration id and the location's push
     * registration is not switched off after failures.
     */
    public static boolean isGcmEnabled(final Context context, final String locationId, final String registrationId) {
        // A null or empty registration id turns push off before any preference is read. The
        // auto-disable flag lives in the location's own preferences and counts as false when it
        // was never set.
        return registrationId != null && registrationId.length() > 0
                && !LocationUtils.getPreferences(context, locationId).getBoolean("gcm_registration_auto_disabled", false);
    }
}
