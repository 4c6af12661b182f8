/*
 * Runs, through WorkManager, the deregistration of one location from the warning push service.
 * unregisterLocation makes the request through WeatherAlertRegistrar and reports the outcome as a
 * boolean. doWork reads locationId and regId from the input data and stamps the scheduling time.
 * It then turns that boolean into a WorkManager result.
 */
package de.syrero.unwetter.gm.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.work.Data;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import unnamed.Analytics;
import unnamed.BaseService;
import unnamed.AppConstants;
import unnamed.LocationUtils;
import unnamed.WeatherAlertRegistrar;

/**
 * This Worker removes the registration of one location. Any failure makes WorkManager retry it.
 */
public class GcmRemoveJobService extends Worker implements AppConstants {

    public GcmRemoveJobService(Context context, WorkerParameters params) {
        super(context, params);
    }

    /**
     * With a null regId there is nothing to deregister, so it returns true. The request is built
     * with the previous registration id and 0. Any exception counts as failure. An interrupted
     * thread returns false even after a successful call, so the work is retried.
     */
    public static boolean unregisterLocation(final Context context, final String locationId, String regId) {
        boolean success = true;
        if (regId != null) {

            try {
                WeatherAlertRegistrar registrar = WeatherAlertRegistrar.getInstance(context);
                success = registrar.submitDeregistration(locationId, registrar.buildRegistrationRequest(locationId, regId, registrar.getPreviousRegistrationId(), 0));

                if (!success) {
                    Log.w("Unwetter", "GcmRegisterService not successful");
                }
            } catch (Exception e) {
                success = false;
                Log.w("Unwetter", "GcmRegisterService", e);
            }

            if (Thread.currentThread().isInterrupted()) {
                return false;
            }
        }
        return success;
    }

    @Override
    public Result doWork() {
        Context context = getApplicationContext();
        Data data = getInputData();
        SharedPreferences preferences = LocationUtils.getPreferences(context, null);
        // Analytics properties are set only on the first run, when schedulingLast was not yet
        // stored.
        boolean exists = preferences.contains("schedulingLast");
        SharedPreferences.Editor prefEdit = preferences.edit();
        prefEdit.putLong("schedulingLast", System.currentTimeMillis());
        prefEdit.apply();

        if (!exists) {
            Analytics analytics = Analytics.getInstance(context);
            analytics.setUserProperty("scheduling", "" + true);
            analytics.setUserProperty("powerSave", "" + BaseService.isPowerSaveMode(context));
            analytics.setUserProperty("standbyBucket", "" + BaseService.getStandbyBucket(context));
        }

        // False leads to retry, so the worker runs again until deregistration succeeds.
        if (GcmRemoveJobService.unregisterLocation(context, data.getString("locationId"), data.getString("regId"))) {
            return Result.success();
        } else {
            return Result.retry();
        }
    }
}
