package unnamed;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the regions that apply at one position on one map, and reports severity changes to a
 * listener.
 */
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
        this.state = Severity.TRANSPARENT;
        this.listener = null;
        this.mapId = mapId;
    }

    /**
     * Entries older than n are purged first, then each array item replaces its matching stored
     * entry or is appended.
     */
    public void updateFromJson(final JSONArray array, final long n) {
        this.removeExpired(n);
        try {
            synchronized (this.regions) {
                for (int i = 0; i < array.length(); ++i) {
                    final JSONObject jsonObject = array.getJSONObject(i);
                    String withDashPrefix = jsonObject.getString("regionId");
                    // A regionId of "-1" means the key comes from the polygon string instead.
                    if (withDashPrefix.equals("-1")) {
                        withDashPrefix = RegionLoader.withDashPrefix(jsonObject.optString("polygon"));
                    }
                    // Items whose key was never registered by addContainingRegions are ignored.
                    if (this.regionIds.contains(withDashPrefix)) {
                        boolean b = false;
                        // Only the first entry that is the same object or a duplicate is replaced.
                        for (int j = 0; j < this.regions.size() && !b; ++j) {
                            final JSONObject jsonObject2 = this.regions.get(j);
                            boolean b2;
                            if (jsonObject2 == jsonObject) {
                                b2 = true;
                            }
                            else {
                                b2 = WarningStore.isDuplicate(jsonObject2, jsonObject, n);
                            }
                            if (b2) {
                                this.regions.set(j, jsonObject);
                                b = true;
                            }
                        }
                        if (!b) {
                            this.regions.add(jsonObject);
                        }
                    }
                }
            }
        }
        catch (JSONException ex2) {
            // Items merged before the failure stay, but the state is not refreshed.
            ErrorReporter.report(ex2);
            return;
        }
        this.refreshState();
    }

    public void refreshState() {
        synchronized (this.regions) {
            Severity maxSeverity;
            // With no registered ids the state is TRANSPARENT, whatever entries remain.
            if (this.regionIds.size() > 0) {
                maxSeverity = Severity.maxSeverity(this.regions);
            }
            else {
                maxSeverity = Severity.TRANSPARENT;
            }
            // The listener hears only real changes and receives the live regions list.
            if (maxSeverity != this.state) {
                this.state = maxSeverity;
                final StateListener listener = this.listener;
                if (listener != null) {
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
                final long optLong = jsonObject.optLong("validTo");
                final long optLong2 = jsonObject.optLong("expires");
                // A zero (absent) time means no limit; validTo 100 with n 101 is removed, with n
                // 100 kept.
                if ((optLong != 0L && optLong < n) || (optLong2 != 0L && optLong2 < n)) {
                    this.regions.remove(i);
                    // The entry shifted into slot i is checked on the next pass.
                    --i;
                }
                ++i;
            }
        }
    }

    public void addContainingRegions(final Collection<RegionData> collection) {
        for (final RegionData regionData : collection) {
            if (!this.regionIds.contains(regionData.getRegionId()) && regionData.getBound() != null && regionData.getBound().contains(this.position)) {
                final Path buildPath = RegionLoader.buildPath(regionData);
                if (buildPath == null) {
                    DebugLog.log("path == null");
                    // A null path ends the whole scan, so later regions are never examined.
                    break;
                }
                // A region counts if the position is inside its path or within its zoom radius.
                if (!buildPath.contains(this.position[0], this.position[1]) && !RegionLoader.isWithinZoomRadius(regionData, this.position, regionData.getColor())) {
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
        // A null or empty list leaves the state unrefreshed.
        if (list == null || list.size() == 0) {
            return;
        }
        try {
            for (int i = 0; i < list.size(); ++i) {
                final JSONObject jsonObject = list.get(i);
                String withDashPrefix = jsonObject.getString("regionId");
                if (withDashPrefix.equals("-1")) {
                    withDashPrefix = RegionLoader.withDashPrefix(jsonObject.optString("polygon"));
                }
                if (this.regionIds.contains(withDashPrefix)) {
                    boolean b = false;
                    for (int j = 0; j < this.regions.size() && !b; ++j) {
                        final JSONObject jsonObject2 = this.regions.get(j);
                        // At most one stored entry is removed for each item in the list.
                        if (jsonObject2 == jsonObject || WarningStore.isDuplicate(jsonObject2, jsonObject, n)) {
                            this.regions.remove(j);
                            --j;
                            b = true;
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
                final JSONObject jsonObject2 = this.regions.get(i);
                // Only entries without validTo are candidates, matched by eId under the event key
                // equal to their regionId.
                if (jsonObject2.optLong("validTo") == 0L) {
                    final String optString = jsonObject2.optString("eId");
                    if (optString != null && optString.length() > 0) {
                        final JSONArray optJSONArray = jsonObject.optJSONArray(jsonObject2.getString("regionId"));
                        if (optJSONArray == null) {
                            continue;
                        }
                        for (int j = 0; j < optJSONArray.length(); ++j) {
                            if (optString.equals(optJSONArray.getString(j))) {
                                this.regions.remove(i);
                                // Step back so the entry shifted into slot i is examined.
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
            // Ids are cleared first so the refresh yields TRANSPARENT.
            this.regionIds.clear();
            this.regions.clear();
            this.refreshState();
        }
    }

    public interface StateListener
    {
        void onStateChanged(int p0, Severity p1, List<JSONObject> p2);
    }
}
