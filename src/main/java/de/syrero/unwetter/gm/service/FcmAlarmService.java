/*
 * Replays a push message later through WorkManager. createWorkRequest copies the message's keys
 * into the work's input data, adds the realtime flag under a reserved key and sets the delay.
 * doWork rebuilds the map and passes it to GcmIntentService.handleMessage. Requests are tagged per
 * location, so they can be looked up by that tag. schedule only builds and enqueues, while
 * createWorkRequest alone lets a caller enqueue the request another way.
 */
package de.syrero.unwetter.gm.service;

import android.content.Context;

import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import unnamed.AppConstants;

/**
 * This Worker handles a push message again at a later time: a deferred alarm, or a message that
 * waited for the regions of a location.
 */
public class FcmAlarmService extends Worker implements AppConstants {

    /**
     * Put after the message keys, so it overwrites any message key with the same name. doWork
     * never passes this key on in the map.
     */
    private static final String IS_REALTIME = "fcmAlarmService_isRealtime";

    public FcmAlarmService(Context context, WorkerParameters params) {
        super(context, params);
    }

    /**
     * Work that hands params to GcmIntentService.handleMessage at atMillis (at once when that has
     * passed), with isRealtime as given.
     */
    public static OneTimeWorkRequest createWorkRequest(Context context, String locationId, Map<String, String> params, long atMillis, boolean isRealtime) {
        Data.Builder data = new Data.Builder();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            data.putString(entry.getKey(), entry.getValue());
        }
        data.putBoolean(IS_REALTIME, isRealtime);

        return new OneTimeWorkRequest.Builder(FcmAlarmService.class)
                .setInitialDelay(Math.max(0, atMillis - System.currentTimeMillis()), TimeUnit.MILLISECONDS)
                .setInputData(data.build())
                .addTag(context.getPackageName() + "_fcmAlarm_" + locationId)
                .build();
    }

    /** Handles params again at atMillis. */
    public static void schedule(Context context, String locationId, Map<String, String> params, long atMillis, boolean isRealtime) {
        WorkManager.getInstance(context).enqueue(createWorkRequest(context, locationId, params, atMillis, isRealtime));
    }

    @Override
    public Result doWork() {
        Map<String, String> params = new HashMap<String, String>();
        boolean isRealtime = false;
        for (Map.Entry<String, Object> entry : getInputData().getKeyValueMap().entrySet()) {
            if (entry.getKey().equals(IS_REALTIME)) {
                // Every other key was stored with putString, so these casts match what
                // createWorkRequest put in.
                isRealtime = (Boolean) entry.getValue();
            } else {
                params.put(entry.getKey(), (String) entry.getValue());
            }
        }
        GcmIntentService.handleMessage(params, getApplicationContext(), isRealtime);
        // Once handleMessage returns, the work counts as done and WorkManager does not run it
        // again.
        return Result.success();
    }
}
