/*
 * Finds the weather warnings that apply at the current location. It exposes them as parallel
 * region id and name arrays plus an ordered list of warning JSON objects. refresh opens both
 * stores, gathers the region ids that contain the location at zooms 6 to 10, and calls
 * collectRegions. collectRegions matches each region's cached file against the position and
 * attaches warnings passed through filterValid, which also updates nextExpiry and upcoming as side
 * effects.
 */
package unnamed;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class RegionWarningLoader implements AppConstants {
    public Context context;

    public String locationKey = null;

    /**
     * Real warnings in region order, then any placeholder entries with severity "-1" at the end;
     * only refresh clears it.
     */
    public List<JSONObject> warnings = new ArrayList<JSONObject>();
    /**
     * provinceIds[i] and provinceNames[i] describe the same region; collectRegions rebuilds both.
     */
    public String[] provinceIds = null;
    public String[] provinceNames = null;
    /**
     * Only filterValid assigns it, ORing in new results, so once true it stays true.
     */
    public boolean upcoming = false;

    /**
     * filterValid only lowers it, so refresh sets Long.MAX_VALUE first; from the default 0 nothing
     * lowers it.
     */
    public long nextExpiry;

    public RegionWarningLoader(final Context ctx, final String locationKey) {
        context = ctx;
        this.locationKey = locationKey;
    }

    /**
     * putOpt leaves out the regionId key when regionId is null; a JSONException is logged and
     * yields null.
     */
    public static JSONObject placeholderWarning(Context ctx, String regionId) {
        JSONObject w = new JSONObject();
        try {
            w.putOpt("regionId", regionId);
            w.putOpt("severity", "-1");
        } catch (JSONException e) {
            ErrorLogger.log("Exception occured when parsing JSON fromDB", e);
            return null;
        }
        return w;
    }

    public final Map<RegionData, List<JSONObject>> collectRegions(
            WarningStore warningStore, double[] pos, Set<String> pids, long time) {
        Map<RegionData, List<JSONObject>> regionMap = new HashMap<>(pids.size());
        for (String pid : pids) {
            // Tries zoom 10 down to 6 and stops at the first match, so the finest matching zoom
            // wins for each id.
            for (int zoom = 10; zoom >= 6; zoom--) {
                RegionData region = null;
                File file = CacheManager.getInstance(context).getRegionDir(zoom);

                List<JSONObject> warnings;
                if (file.exists()) {
                    Set<String> pidSet = new HashSet<>(1);
                    pidSet.add(pid);
                    try {
                        File[] files = RegionLoader.listRegionFiles(file, pidSet);

                        if (files == null || files.length <= 0 || !files[0].exists()) {
                            continue;
                        }
                        region = RegionLoader.readRegion(context, new FileInputStream(files[0]),
                                files[0].getName(), zoom, files[0].length(), files[0]);

                        if (region == null) {
                            continue;
                        }

                        // A region matches if its path contains the position or isWithinZoomRadius
                        // accepts it at the region's zoom level; its valid warnings are sorted
                        // before storing.
                        if (RegionLoader.buildPath(region).contains(pos[0], pos[1])
                                || RegionLoader.isWithinZoomRadius(region, pos, region.getZoomLevel())) {
                            warnings = filterValid(warningStore.getWarningsByRegion(pid, time), time);
                            Collections.sort(warnings, new Severity.ValidityComparator());
                            regionMap.put(region, warnings);
                            break;
                        }
                    } catch (FileNotFoundException ex) {
                        // Permission-denied and ENOENT failures are skipped silently and the next
                        // zoom is tried; any other message, or none, is reported.
                        String message = ex.getMessage();
                        if (message == null || !message.contains("Permission denied")
                                && !message.contains("ENOENT")) {
                            ErrorReporter.getInstance().logError(ex);
                        }
                    }
                }
            }
        }
        // Warnings tied to the point itself, looked up with pos[1] before pos[0] (the reverse of
        // the path check), each become their own region built from their polygon strings.
        for (JSONObject warning : filterValid(warningStore.getWarningsAt(pos[1], pos[0]), time)) {
            List<JSONObject> lst = new ArrayList<>(1);
            lst.add(warning);
            regionMap.put(RegionLoader.parseRegionWithoutArray(context, warning.optString("polygon"),
                    warning.optString("polygonExclude"), warning.optString("polygonName")), lst);
        }
        // Severity.AlertComparator order fixes both the output arrays and the order in which
        // warnings enter the list.
        List<RegionData> provinces = new ArrayList<>(regionMap.keySet());
        Collections.sort(provinces, new Severity.AlertComparator());

        provinceIds = new String[provinces.size()];
        provinceNames = new String[provinces.size()];

        for (int i = 0; i < provinces.size(); i++) {
            RegionData region = provinces.get(i);
            List<JSONObject> warns = regionMap.get(region);
            if (warns != null && warns.size() != 0) {
                // insert before any trailing placeholder entries
                int start = this.warnings.size();
                // For [A, P, P] where P has severity "-1", start walks back to 1, so adding W1, W2
                // gives [A, W1, W2, P, P].
                if (this.warnings.size() > 0 && this.warnings.get(this.warnings.size() - 1)
                        .optString("severity").equals("-1")) {
                    start = this.warnings.size() - 1;
                    for (int j = this.warnings.size() - 2; j >= 0; j--) {
                        JSONObject w = this.warnings.get(j);
                        if (w.optString("severity").equals("-1")) {
                            start = j;
                        } else {
                            break;
                        }
                    }
                }
                this.warnings.addAll(start, warns);
            } else {
                this.warnings.add(RegionWarningLoader.placeholderWarning(context, region.getRegionId()));
            }
            provinceIds[i] = region.getRegionId();
            provinceNames[i] = region.getRegionName();
        }
        return regionMap;
    }

    public long getNextExpiry() {
        return nextExpiry;
    }

    public String[] getRegionIds() {
        return provinceIds;
    }

    public String[] getRegionLabels() {
        return provinceNames;
    }

    public List<JSONObject> getWarnings() {
        return warnings;
    }

    /**
     * Keeps a warning while validTo and expires are each 0 (optLong's result for a missing key) or
     * not before time. At time 1000, validTo 0 and expires 1500 keep it with expiry 1500, while
     * validTo 900 drops it.
     */
    public final List<JSONObject> filterValid(List<JSONObject> existing, long time) {
        // End of today in the default time zone, with every time field at its maximum.
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, cal.getActualMaximum(Calendar.HOUR_OF_DAY));
        cal.set(Calendar.MINUTE, cal.getActualMaximum(Calendar.MINUTE));
        cal.set(Calendar.SECOND, cal.getActualMaximum(Calendar.SECOND));
        cal.set(Calendar.MILLISECOND, cal.getActualMaximum(Calendar.MILLISECOND));
        long endOfToday = cal.getTimeInMillis();

        List<JSONObject> kept = new ArrayList<JSONObject>(existing.size());
        for (JSONObject w : existing) {
            long validFrom = w.optLong("validFrom");
            long validTo = w.optLong("validTo");
            long expires = w.optLong("expires");
            if ((validTo == 0 || validTo >= time)
                    && (expires == 0 || expires >= time)) {
                // Effective expiry is the earlier non-zero one of validTo and expires, else
                // Long.MAX_VALUE.
                long valid = validTo != 0 ? validTo : Long.MAX_VALUE;
                long expiry = expires != 0 && expires < valid ? expires : valid;
                if (expiry < nextExpiry) {
                    nextExpiry = expiry;
                }
                kept.add(w);
                // Set when a kept warning starts or ends after the end of today.
                this.upcoming = this.upcoming || validFrom > endOfToday
                        || validTo > endOfToday;
            }
        }
        return kept;
    }

    public boolean isUpcoming() {
        return upcoming;
    }

    public void refresh(boolean updated) {
        // Starts from an empty list because collectRegions inserts without clearing.
        warnings.clear();
        nextExpiry = Long.MAX_VALUE;

        RegionDatabase rdb = new RegionDatabase(context);
        WarningStore warningStorage = new WarningStore(context);
        try {
            rdb.open();
            warningStorage.openDatabase();

            double[] pos = LocationUtils.queryCurrentLocation(context, locationKey);

            Set<String> pids = new HashSet<String>();

            // A set, so an id found at several zooms is processed once.
            for (int zoom = 6; zoom <= 10; zoom++) {
                pids.addAll(rdb.getIdsAtPoint(zoom, pos));
            }

            long now = System.currentTimeMillis();

            Map<RegionData, List<JSONObject>> regionMap = collectRegions(warningStorage, pos, pids, now);
            // When nothing matched and updated is true, one region "-1" with a resource label and
            // a placeholder is shown. Otherwise regions around the position are downloaded and
            // collectRegions runs again, filling the fields while its returned map is ignored.
            if (regionMap.isEmpty()) {
                if (updated) {
                    provinceIds = new String[] {"-1"};
                    provinceNames = new String[] {context.getString(2131886535)};
                    warnings.add(RegionWarningLoader.placeholderWarning(context, provinceIds[0]));
                } else {
                    try {
                        pids.addAll(RegionLoader.downloadRegionsAt(context, pos));
                        collectRegions(warningStorage, pos, pids, now);
                    } catch (IOException e) {
                        // Only failures accepted by shouldReport are reported, but every failure is
                        // logged.
                        if (HttpClient.shouldReport(e)) {
                            ErrorReporter.getInstance().logError(e);
                        }

                        Log.w("Unwetter", "loadRegionsFilesToCache "
                                + e.getClass().getName() + " " + e.getMessage(), e);
                    }
                }
            }
        } finally {
            // Both stores close even when loading throws.
            rdb.close();
            warningStorage.close();
        }
    }
}
