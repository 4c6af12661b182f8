/*
 * Downloads region data for a stored location's current position in a background job that runs
 * only while the device has a network connection. enqueueLoad puts the location id into the job's
 * input data and cancels any pending job tagged for the same location. It then enqueues a new
 * request, either alone or chained ahead of an optional follow-up request. doWork reads the id
 * back, turns it into coordinates through LocationUtils and passes them to RegionLoader.
 */
package de.syrero.unwetter.gm.service;

import android.content.Context;
import android.util.Log;

import androidx.work.BackoffPolicy;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import unnamed.AppConstants;
import unnamed.ErrorReporter;
import unnamed.HttpClient;
import unnamed.LocationUtils;
import unnamed.RegionLoader;

public class LoadUncachedRegionsForLocation extends Worker implements AppConstants {

    public LoadUncachedRegionsForLocation(Context context,
                                          WorkerParameters params) {
        super(context, params);
    }

    public static void enqueueLoad(Context context, String locationId,
                                   OneTimeWorkRequest followUpWorkRequest) {
        Data.Builder data = new Data.Builder();
        // This key must match the one doWork reads with getString, or the worker receives a null
        // id.
        data.putString("locationId", locationId);

        // Package name plus location id scopes the tag to one location, so id "home" yields
        // "<package>_loadRegionsFilesToCache_home" and cancelling it leaves other locations' loads
        // untouched.
        String loadRegionsFilesWorkTag =
                context.getPackageName() + "_loadRegionsFilesToCache_" + locationId;
        // Cancelling before enqueueing replaces an earlier pending load for this location with the
        // request built below.
        WorkManager.getInstance(context).cancelAllWorkByTag(loadRegionsFilesWorkTag);
        Constraints constraintsNetworkConnected =
                new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build();
        // Exponential backoff starting at 150 seconds spaces retries at about 150, 300 and 600
        // seconds.
        OneTimeWorkRequest loadRegionsFilesWorkRequest = new OneTimeWorkRequest.Builder(
                LoadUncachedRegionsForLocation.class).setConstraints(
                constraintsNetworkConnected).setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 150L,
                TimeUnit.SECONDS).setInputData(data.build()).addTag(loadRegionsFilesWorkTag)
                .build();
        // In a chain, the follow-up starts only after this load succeeds, so a failed load leaves
        // it unrun.
        if (followUpWorkRequest != null) {
            WorkManager.getInstance(context).beginWith(loadRegionsFilesWorkRequest).then(
                    followUpWorkRequest).enqueue();
        } else {
            WorkManager.getInstance(context).enqueue(loadRegionsFilesWorkRequest);
        }
    }

    @Override
    public Result doWork() {
        Data data = getInputData();
        Context context = getApplicationContext();
        double[] location =
                LocationUtils.queryCurrentLocation(context, data.getString("locationId"));

        // Returning failure rather than retry stops WorkManager from rescheduling this run when no
        // usable coordinates exist.
        if (!LocationUtils.isValidLocation(location)) {
            return Result.failure();
        }

        try {
            RegionLoader.downloadRegionsAt(context, location);
        } catch (IOException e) {
            // Only errors selected by shouldReport reach the error reporter, but every IOException
            // is logged and retried with the backoff set in enqueueLoad.
            if (HttpClient.shouldReport(e)) {
                ErrorReporter.getInstance().logError(e);
            }
            Log.w("Unwetter", "loadRegionsFilesToCache " + e.getClass().getName() + " "
                    + e.getMessage(), e);
            return Result.retry();
        }
        return Result.success();
    }

}
