/*
 * Tracks which regions contain a map position and keeps a list of warning JSON objects for those
 * regions, from which it derives one severity state. addContainingRegions fills regionIds by
 * testing the position against each region's bound and then its path or zoom radius.
 * updateFromJson first drops expired entries, then adds or replaces incoming objects whose region
 * key is tracked. removeRegions, removeByEvent and clear delete entries. Every change path ends in
 * refreshState, which tells the listener only when the severity changes. updateFromJson,
 * removeExpired, refreshState and clear synchronize on the regions list.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RegionTracker implements AppConstants {
    public Severity state;
    public List<JSONObject> regions;
    public Set<String> regionIds;
    public double[] position;
    public int mapId;
    public StateListener listener;

    public RegionTracker(int mapId) {
        this.mapId = -1;
        this.position = new double[2];
        this.regionIds = new HashSet<String>();
        this.regions = new ArrayList<JSONObject>();
        // Starting at TRANSPARENT means the first refreshState notifies only if the computed
        // severity differs from TRANSPARENT.
        this.state = Severity.TRANSPARENT;
        this.listener = null;
        this.mapId = mapId;
    }

    public void updateFromJson(final JSONArray array, final long n) {
        this.removeExpired(n);
        try {
            synchronized (this.regions) {
                for (int i = 0; i < array.length(); ++i) {
                    final JSONObject jsonObject = array.getJSONObject(i);
                    String key = jsonObject.getString("regionId");
                    // A regionId of "-1" is swapped for a key built from the polygon string, so
                    // such objects are matched against regionIds by that key instead.
                    if (key.equals("-1")) {
                        key = RegionLoader.withDashPrefix(jsonObject.optString("polygon"));
                    }
                    // Objects whose key is not among the tracked region ids are ignored.
                    if (this.regionIds.contains(key)) {
                        boolean replaced = false;
                        // Only the first stored entry that is the same object, or that isDuplicate
                        // judges equal at time n, is overwritten; otherwise the object is
                        // appended, so re-sent warnings do not pile up.
                        for (int j = 0; j < this.regions.size() && !replaced; ++j) {
                            final JSONObject stored = this.regions.get(j);
                            boolean same;
                            if (stored == jsonObject) {
                                same = true;
                            }
                            else {
                                same = WarningStore.isDuplicate(stored, jsonObject, n);
                            }
                            if (same) {
                                this.regions.set(j, jsonObject);
                                replaced = true;
                            }
                        }
                        if (!replaced) {
                            this.regions.add(jsonObject);
                        }
                    }
                }
            }
        }
        catch (JSONException ex) {
            ErrorReporter.report(ex);
            // Objects handled before the failing one stay in the list, but refreshState is
            // skipped.
            return;
        }
        this.refreshState();
    }

    public void refreshState() {
        synchronized (this.regions) {
            Severity maxSeverity;
            // With no tracked ids the state is TRANSPARENT, whatever the list holds.
            if (this.regionIds.size() > 0) {
                maxSeverity = Severity.maxSeverity(this.regions);
            }
            else {
                maxSeverity = Severity.TRANSPARENT;
            }
            if (maxSeverity != this.state) {
                this.state = maxSeverity;
                final StateListener listener = this.listener;
                if (listener != null) {
                    // The listener receives the live list returned by getRegions, not a separate
                    // list.
                    listener.onStateChanged(this.mapId, maxSeverity, this.getRegions());
                }
            }
        }
    }

    public void removeExpired(final long n) {
        synchronized (this.regions) {
            int i = 0;
            while (i < this.regions.size()) {
                final JSONObject jsonObject = this.regions.get(i);
                final long validTo = jsonObject.optLong("validTo");
                final long expires = jsonObject.optLong("expires");
                // A zero from optLong means the field is missing or zero and never expires the
                // entry. For example, with validTo 100 and n 150 the entry is removed, while
                // validTo 0 and expires 0 keep it.
                if ((validTo != 0L && validTo < n) || (expires != 0L && expires < n)) {
                    this.regions.remove(i);
                    // Stepping back offsets the shift caused by remove, so the element that moved
                    // into slot i is still checked.
                    --i;
                }
                ++i;
            }
        }
    }

    public void addContainingRegions(final Collection<RegionData> collection) {
        for (final RegionData regionData : collection) {
            // Only untracked regions with a bound that contains the position reach the costlier
            // path test.
            if (!this.regionIds.contains(regionData.getRegionId()) && regionData.getBound() != null && regionData.getBound().contains(this.position)) {
                final Path path = RegionLoader.buildPath(regionData);
                if (path == null) {
                    DebugLog.log("path == null");
                    // A null path ends the whole scan, so the remaining regions in the collection
                    // are not checked.
                    break;
                }
                // A region counts if its path contains the point or the position lies within its
                // zoom radius.
                if (!path.contains(this.position[0], this.position[1]) && !RegionLoader.isWithinZoomRadius(regionData, this.position, regionData.getZoomLevel())) {
                    continue;
                }
                this.regionIds.add(regionData.getRegionId());
            }
        }
    }

    public Severity getState() {
        return this.state;
    }

    public double[] getPosition() {
        return this.position;
    }

    public List<JSONObject> getRegions() {
        return this.regions;
    }

    public void removeRegions(final List<JSONObject> list, final long n) {
        if (list == null || list.size() == 0) {
            return;
        }
        try {
            for (int i = 0; i < list.size(); ++i) {
                final JSONObject jsonObject = list.get(i);
                String key = jsonObject.getString("regionId");
                if (key.equals("-1")) {
                    key = RegionLoader.withDashPrefix(jsonObject.optString("polygon"));
                }
                if (this.regionIds.contains(key)) {
                    boolean removed = false;
                    for (int j = 0; j < this.regions.size() && !removed; ++j) {
                        final JSONObject stored = this.regions.get(j);
                        // Matching follows updateFromJson, and each incoming object removes at
                        // most one stored entry.
                        if (stored == jsonObject || WarningStore.isDuplicate(stored, jsonObject, n)) {
                            this.regions.remove(j);
                            --j;
                            removed = true;
                        }
                    }
                }
            }
        }
        catch (JSONException ex) {
            ErrorReporter.report(ex);
            return;
        }
        this.refreshState();
    }

    public void removeByEvent(final JSONObject jsonObject) {
        try {
            for (int i = 0; i < this.regions.size(); ++i) {
                final JSONObject stored = this.regions.get(i);
                // Only entries without validTo and with a non-empty eId can be removed by an
                // event.
                if (stored.optLong("validTo") == 0L) {
                    final String eId = stored.optString("eId");
                    if (eId != null && eId.length() > 0) {
                        // The event object maps regionId to an array of event ids. For example,
                        // stored {regionId:"7", eId:"a"} with event {"7":["a","b"]} is removed. A
                        // stored entry lacking regionId throws and stops the loop before
                        // refreshState.
                        final JSONArray eventIds = jsonObject.optJSONArray(stored.getString("regionId"));
                        if (eventIds == null) {
                            continue;
                        }
                        for (int j = 0; j < eventIds.length(); ++j) {
                            if (eId.equals(eventIds.getString(j))) {
                                this.regions.remove(i);
                                --i;
                                break;
                            }
                        }
                    }
                }
            }
        }
        catch (JSONException ex) {
            ErrorReporter.report(ex);
            return;
        }
        this.refreshState();
    }

    public void setListener(final StateListener listener) {
        this.listener = listener;
    }

    public void clear() {
        synchronized (this.regions) {
            this.regionIds.clear();
            this.regions.clear();
            // With regionIds emptied, this always yields TRANSPARENT and notifies only if the
            // previous state was different.
            this.refreshState();
        }
    }

    public interface StateListener
    {
        void onStateChanged(int mapId, Severity state, List<JSONObject> regions);
    }
}
