// Stand-in for the Google Mobile Ads SDK (its ad service cannot be reached here): loads answer "no fill"
// unless a test's own call has made an ad available.
// AdInventory is the stand-in's ad service: it holds the ads a test has offered, per ad unit, and
// hands each out once.
package com.google.android.gms.ads;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;

public final class AdInventory {
    private static final Map<String, ArrayDeque<Object>> ADS = new HashMap<>();

    private AdInventory() {
    }

    /** Makes one ad available to the next load for this ad unit. */
    public static synchronized void offer(String adUnitId, Object ad) {
        ArrayDeque<Object> queue = ADS.get(adUnitId);
        if (queue == null) {
            queue = new ArrayDeque<>();
            ADS.put(adUnitId, queue);
        }
        queue.add(ad);
    }

    public static synchronized Object take(String adUnitId) {
        ArrayDeque<Object> queue = ADS.get(adUnitId);
        // Null when nothing was offered for the unit or every offer was taken; both loaders report
        // that as no fill.
        return queue == null ? null : queue.poll();
    }

    public static synchronized void clear() {
        ADS.clear();
    }
}
