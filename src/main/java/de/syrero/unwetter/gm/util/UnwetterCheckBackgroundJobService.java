/*
 * Runs one background check per scheduled location. It records the run time, refreshes the device
 * position for the automatic main location, and finds the region ids at the location's point, from
 * the cache or else from the network. The ids, plus "-1", go to LoadRegionWarnings as one
 * comma-separated list, and BackgroundCheckScheduler then schedules the next check. A network
 * failure while fetching regions returns retry before the next check is scheduled, which leaves
 * the repeat to WorkManager.
 */
package de.syrero.unwetter.gm.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.work.Data;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import de.syrero.android.core.location.CheckLocationService;
import de.syrero.unwetter.gm.service.LoadRegionWarnings;

import java.io.IOException;
import java.util.Set;
import java.util.TreeSet;

import unnamed.BackgroundCheckScheduler;
import unnamed.AppConstants;
import unnamed.ErrorReporter;
import unnamed.HttpClient;
import unnamed.LocationUtils;
import unnamed.RegionLoader;

/**
 * This Worker is the background check of one location (input "locationId", "forceServer",
 * "origin"): it refreshes the position, pulls the warnings of the location's regions and its point,
 * and registers the location again, which schedules the next check.
 */
public class UnwetterCheckBackgroundJobService extends Worker implements AppConstants {

    public UnwetterCheckBackgroundJobService(Context context, WorkerParameters params) {
        super(context, params);
    }

    @Override
    public Result doWork() {
        Context context = getApplicationContext();
        Data data = getInputData();
        String locationId = data.getString("locationId");
        String origin = data.getString("origin");

        // the scheduling health (BackgroundCheckScheduler, diagnose) reads when a check last ran
        SharedPreferences settings = LocationUtils.getPreferences(context, null);
        // Written first, so a check that later fails or retries still counts as having run.
        settings.edit().putLong("schedulingLast", System.currentTimeMillis()).apply();

        // Only the main location (null id) follows the device, and only while its automatic
        // setting is on, which defaults to true.
        if (locationId == null && settings.getBoolean("location_main_automatic", true)) {
            // the position is read below: the fix is fetched and stored first
            CheckLocationService.fetchLocation(context);
        }

        double[] lonLat = LocationUtils.queryCurrentLocation(context, locationId);
        // An invalid point skips loading warnings but still schedules the next check.
        if (LocationUtils.isValidLocation(lonLat)) {
            Set<String> regions = new TreeSet<String>();
            Set<String> cached = RegionLoader.collectNamesAt(context, lonLat);
            // The network is used only when the cache has no names for this point.
            if (cached == null || cached.isEmpty()) {
                try {
                    cached = RegionLoader.downloadRegionsAt(context, lonLat);
                } catch (IOException e) {
                    // Every IO error is logged with the origin, but only those that
                    // HttpClient.shouldReport accepts are reported.
                    if (HttpClient.shouldReport(e)) {
                        ErrorReporter.getInstance().logError(e);
                    }
                    Log.w("Unwetter", "background check " + origin, e);
                    return Result.retry();
                }
            }
            if (cached != null) {
                regions.addAll(cached);
            }
            // "-1": the polygon warnings at the point
            regions.add("-1");
            // The TreeSet sorts as strings and drops duplicates, and '-' sorts before digits, so
            // {"105", "23", "-1"} joins to "-1,105,23".
            LoadRegionWarnings.enqueueLoad(context, lonLat, String.join(",", regions), null);
        }

        // The location id is passed on unchanged, null for the main location.
        BackgroundCheckScheduler.scheduleCheck(context, locationId, false, origin);
        return Result.success();
    }
}
