/*
 * Loads the current warnings for one position and a comma-separated list of regions in the
 * background. enqueueLoad packs the position and regions into WorkManager input, replaces any
 * pending load tagged with the same regions, and may chain a successor. doWork downloads any
 * region data not yet stored. It then asks the proxy for warnings, sending the external ids and
 * warning times already known, applies the deletions and new warnings to WarningStore, and
 * refreshes the widgets and main screen. An IOException asks WorkManager to retry; other failures
 * end the work.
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
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

import de.syrero.unwetter.gm.UnwetterActivity;

import unnamed.CacheManager;
import unnamed.AppConstants;
import unnamed.ErrorReporter;
import unnamed.HttpClient;
import unnamed.LocationUtils;
import unnamed.RegionLoader;
import unnamed.WarningStore;
import unnamed.WeatherProxyClient;

public class LoadRegionWarnings extends Worker implements AppConstants {

    public LoadRegionWarnings(Context appContext, WorkerParameters workerParams) {
        super(appContext, workerParams);
    }

    /**
     * lonLat holds longitude at index 0 and latitude at index 1. regionId may be one id or a
     * comma-separated list, and it also becomes part of the work tag.
     */
    public static void enqueueLoad(Context context, double[] lonLat, String regionId, OneTimeWorkRequest successor /*allows to chain a successor function*/) {
        Data.Builder builder = new Data.Builder();
        builder.putDoubleArray("lonLat", lonLat);
        builder.putString("regions", regionId);

        // The tag depends on the exact regions string, so enqueuing the same regions again cancels
        // the earlier load. Different strings such as "a,b" and "b,a" do not cancel each other.
        final String workTag = context.getPackageName() + "_loadRegionWarnings_" + regionId;
        WorkManager.getInstance(context).cancelAllWorkByTag(workTag);

        Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();

        // Runs only with a network connection. Retries back off exponentially from 150 seconds.
        OneTimeWorkRequest work = new OneTimeWorkRequest.Builder(LoadRegionWarnings.class)
                .setConstraints(constraints)
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 150, TimeUnit.SECONDS)
                .setInputData(builder.build())
                .addTag(workTag)
                .build();

        if (successor != null) {
            // The successor runs only after this load finishes successfully.
            WorkManager.getInstance(context).beginWith(work).then(successor).enqueue();
        } else {
            WorkManager.getInstance(context).enqueue(work);
        }
    }

    @Override
    public Result doWork() {
        Data data = getInputData();
        Context context = getApplicationContext();

        double[] lonLat = data.getDoubleArray("lonLat");
        String regions = data.getString("regions");

        if (!LocationUtils.isValidLocation(lonLat)) {
            // An invalid position returns failure, which WorkManager does not retry.
            return Result.failure();
        }

        WarningStore warningDAO = null;
        try {
            Set<String> regionIds = new HashSet<String>();
            // Duplicate ids collapse in the set.
            for (String region : regions.split(",")) {
                regionIds.add(region);
            }

            warningDAO = new WarningStore(context);
            warningDAO.openDatabase();

            // "-1" marks a polygon warning, not a stored region, so it is left out of the lookup
            // and download. It stays in the regions string sent to the proxy.
            regionIds.remove("-1");

            // Reads the external ids of warnings already stored for these regions at this position
            // (lat first, then lon), so the request can include them.
            JSONObject eIds = warningDAO.getExternalIdsAt(regionIds, lonLat[1], lonLat[0]);

            if (regionIds.size() > 0) {
                // Only regions that are not stored yet are downloaded.
                Set<String> missingRegionIds = RegionLoader.excludeStoredRegions(context, regionIds);
                if (missingRegionIds.size() > 0) {
                    RegionLoader.downloadRegions(context, missingRegionIds, 8);
                }
            }

            String warningTimesJson = CacheManager.getInstance(context).getWarningTimesJson(context, regionIds);

            // lat and lon are sent as strings in that order, along with the original regions
            // string.
            JSONObject response = WeatherProxyClient.fetchRegionWarnings(context, Double.toString(lonLat[1]), Double.toString(lonLat[0]), regions, null, warningTimesJson, eIds != null? eIds.toString() : null, null);
            if (response != null) {
                JSONObject deleteEndless = response.optJSONObject("deleteEndless");
                if (deleteEndless != null) {
                    // Warnings named in deleteEndless are removed by their external ids before the
                    // new ones are inserted.
                    warningDAO.deleteByExternalIds(deleteEndless);
                }
                JSONArray warnings = response.optJSONArray("warnings");
                if (warnings != null) {
                    int length = warnings.length();
                    if (length > 0) {
                        try {
                            // A NullPointerException or IllegalStateException while inserting is
                            // only logged. The work still succeeds, so those warnings are not
                            // fetched again.
                            warningDAO.insertWarnings(warnings);
                        } catch (NullPointerException e) {
                            Log.w("Unwetter", "warningDAO.create", e);
                        } catch (IllegalStateException e) {
                            Log.w("Unwetter", "warningDAO.create", e);
                        }
                    }
                }
            }

            // Widgets redraw with the updated store.
            UnwetterWidgetServiceGingerbread.startAll(context, System.currentTimeMillis());
            // the main screen, when shown, redraws with them as after a push
            UnwetterActivity.refresh();
        } catch (IOException e) {
            if (HttpClient.shouldReport(e))
                ErrorReporter.getInstance().logError(e);
            Log.w("Unwetter", "loadRegionWarnings " + e.getClass().getName() + " " + e.getMessage(), e);

            // Network errors ask for a retry with the backoff set in enqueueLoad. Other exceptions
            // are not caught here.
            return Result.retry();
        } finally {
            // The store is closed on every path, including a retry.
            if (warningDAO != null)
                warningDAO.close();
        }

        return Result.success();
    }
}
