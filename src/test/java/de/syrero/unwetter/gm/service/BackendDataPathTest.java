/*
 * Runs the path that downloads warnings and regions against a local BackendServer started by
 * TestBackend. It covers the workers that fetch warnings and region shapes, the WarningStore that
 * keeps warnings, the region CSV reader, and the proxy client with its retry rule. setUp registers
 * two square regions, DE1 around the test point and DE2 far to the south, and tearDown stops the
 * server. Work is queued through WorkManager and runWorker waits for it to end. Warnings are JSON
 * objects built by warning(), and results are compared as sets of eIds, so their order does not
 * matter.
 */
package de.syrero.unwetter.gm.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import de.syrero.android.core.util.HttpIOException;
import de.syrero.unwetter.gm.TestBackend;
import de.syrero.unwetter.server.BackendServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import unnamed.HttpClient;
import unnamed.LocationUtils;
import unnamed.RegionData;
import unnamed.RegionDatabase;
import unnamed.RegionLoader;
import unnamed.RegionWarningLoader;
import unnamed.WarningStore;
import unnamed.WeatherProxyClient;

@RunWith(RobolectricTestRunner.class)
public class BackendDataPathTest {

    /**
     * LAT/LON lies inside DE1 (52.4–52.6, 13.2–13.6) and outside DE1's small hole at 52.45–52.47,
     * 13.25–13.27.
     */
    private static final double LAT = 52.52, LON = 13.40;
    /**
     * A closed ring of "lat,lon" pairs spanning 52.5–52.55 and 13.3–13.5, which contains LAT/LON;
     * it is the outline of a point warning.
     */
    private static final String AT_POINT = "52.5,13.3 52.5,13.5 52.55,13.5 52.55,13.3 52.5,13.3";

    private Context context;
    private BackendServer server;
    /**
     * One fixed clock serves all warnings of a test, so the validity windows built from it match
     * the "now" passed to queries.
     */
    private final long now = System.currentTimeMillis();

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // A device on a working (validated) network, as the workers' CONNECTED constraint asks.
        server = TestBackend.start(context);
        server.addRegion(square("DE1", "Mitte", 52.4, 13.2, 52.6, 13.6, new double[] {52.45, 13.25, 52.47, 13.27}));
        server.addRegion(square("DE2", "Sued", 48.0, 11.4, 48.2, 11.6, null));
    }

    @After
    public void tearDown() throws Exception {
        // Each test gets a new application, which initialises WorkManager again.
        TestBackend.stop(context, server);
    }

    @Test
    public void loadRegionWarningsStoresTheWarningsOfRegionsAndPoint() throws Exception {
        // e1 ends in five hours, "endless" has validTo 0, e2 belongs to a region not asked for,
        // and p1 is a polygon warning under region id "-1".
        server.addWarning(warning("DE1", "e1", now + 5 * 3600000L, "7", ""));
        server.addWarning(warning("DE1", "endless", 0, "8", ""));
        server.addWarning(warning("DE2", "e2", now + 3600000L, "7", ""));
        server.addWarning(warning("-1", "p1", now + 3600000L, "9", AT_POINT));

        // Points are passed as {lon, lat}. The id list "DE1,-1" asks for DE1 and for the polygon
        // warnings at the point, so e2 must not be stored. runWorker finds the work by the tag
        // string.
        runWorker(() -> LoadRegionWarnings.enqueueLoad(context, new double[] {LON, LAT}, "DE1,-1", null),
                context.getPackageName() + "_loadRegionWarnings_DE1,-1");

        WarningStore store = open();
        // The warning with validTo 0 is kept as open-ended while it is still on the server.
        assertEquals(set("e1", "endless"), eIds(store.getWarningsByRegion("DE1", now)));
        assertEquals(set(), eIds(store.getWarningsByRegion("DE2", now)));
        assertEquals(set("p1"), eIds(store.getWarningsAt(LAT, LON)));
        store.close();
        // The missing region shape came along: the point now lies in DE1.
        assertEquals(set("DE1"), RegionLoader.collectNamesAt(context, new double[] {LON, LAT}));

        // The open-ended warning ended on the server: the next run deletes it.
        server.removeWarning("DE1", "endless");
        // The tag is the same as before; runWorker's count of earlier entries stops the first
        // run's finished entry from ending the wait at once.
        runWorker(() -> LoadRegionWarnings.enqueueLoad(context, new double[] {LON, LAT}, "DE1,-1", null),
                context.getPackageName() + "_loadRegionWarnings_DE1,-1");
        store = open();
        assertEquals(set("e1"), eIds(store.getWarningsByRegion("DE1", now)));
        store.close();
    }

    @Test
    public void loadUncachedRegionsGivesTheRegionsAndWarningsOfTheLocation() throws Exception {
        // The main location set by hand on the map.
        LocationUtils.getPreferences(context, null).edit().putBoolean("location_main_automatic", false)
                .putString("latitude_new", String.valueOf(LAT)).putString("longitude_new", String.valueOf(LON)).commit();

        // With no location id, the worker loads the region files for the hand-set main location.
        runWorker(() -> LoadUncachedRegionsForLocation.enqueueLoad(context, null, null),
                context.getPackageName() + "_loadRegionsFilesToCache_null");

        assertEquals(set("DE1"), RegionLoader.collectNamesAt(context, new double[] {LON, LAT}));
        WarningStore store = open();
        // Warnings for both regions go straight into the store; the loader must keep only those of
        // regions that cover the location.
        store.insertWarnings(new JSONArray().put(warning("DE1", "e1", now + 3600000L, "7", ""))
                .put(warning("DE2", "e2", now + 3600000L, "7", "")));
        store.close();
        RegionWarningLoader loader = new RegionWarningLoader(context, null);
        // refresh(false) rebuilds the region ids and warnings from the store and from the region
        // shapes downloaded above.
        loader.refresh(false);
        assertEquals("DE1", String.join(",", loader.getRegionIds()));
        assertEquals(set("e1"), eIds(loader.getWarnings()));
    }

    @Test
    public void regionsDownloadedForAnotherZoomAreKeptForThatZoom() throws Exception {
        // Regions downloaded for zoom 7 must be found when a point is queried at zoom 7; the point
        // 11.5, 48.1 (lon, lat) lies inside DE2.
        RegionLoader.downloadRegions(context, set("DE2"), 7);
        RegionDatabase regions = new RegionDatabase(context);
        regions.open();
        assertEquals(java.util.Arrays.asList("DE2"), regions.getIdsAtPoint(7, new double[] {11.5, 48.1}));
        regions.close();
    }

    @Test
    public void sameWarningIsStoredOnceAndANewerVersionReplacesTheOlder() throws Exception {
        WarningStore store = open();
        JSONObject first = warning("DE1", "e1", now + 3600000L, "7", "");
        store.insertWarnings(new JSONArray().put(first));
        // Inserting an identical copy replaces nothing and adds no row.
        assertEquals(0, store.insertWarnings(new JSONArray().put(new JSONObject(first.toString()))).size());
        assertEquals(1, store.getWarningsByRegion("DE1", now).size());

        // A new eId with a later publication time and a later end counts as a newer version of the
        // same warning; insertWarnings returns the versions it replaced, here e1.
        JSONObject extended = new JSONObject(first.toString()).put("eId", "e1b")
                .put("published", now).put("validTo", now + 7200000L);
        List<JSONObject> replaced = store.insertWarnings(new JSONArray().put(extended));
        assertEquals(set("e1"), eIds(replaced));
        assertEquals(set("e1b"), eIds(store.getWarningsByRegion("DE1", now)));
        store.close();
    }

    @Test
    public void polygonWarningsHitOnlyInsideTheirOutlineAndOutsideTheirHoles() throws Exception {
        WarningStore store = open();
        // The outline spans 52.4–52.6 by 13.2–13.6, and "polygonExclude" cuts a hole of 52.5–52.55
        // by 13.35–13.45.
        store.insertWarnings(new JSONArray().put(warning("-1", "p1", now + 3600000L, "9",
                "52.4,13.2 52.4,13.6 52.6,13.6 52.6,13.2 52.4,13.2")
                .put("polygonExclude", "52.5,13.35 52.5,13.45 52.55,13.45 52.55,13.35 52.5,13.35")));
        // 52.45, 13.40 is inside the outline and south of the hole; 52.525, 13.40 is inside the
        // hole; 52.7 is north of the outline.
        assertEquals(set("p1"), eIds(store.getWarningsAt(52.45, 13.40)));
        assertEquals(set(), eIds(store.getWarningsAt(52.525, 13.40)));
        assertEquals(set(), eIds(store.getWarningsAt(52.7, 13.40)));
        store.close();
    }

    @Test
    public void regionCsvRingsBecomeOutlinesAndHolesAndNonAsciiIsRejected() {
        // Each row is lat;lon;flag. The first and third rings (flag false) are outer triangles and
        // the middle ring (flag true) is a hole, which gives two polygons.
        String csv = "52.0;13.0;false\n52.0;14.0;false\n53.0;14.0;false\n52.0;13.0;false\n"
                + "52.4;13.4;true\n52.4;13.6;true\n52.6;13.6;true\n52.4;13.4;true\n"
                + "50.0;10.0;false\n50.0;11.0;false\n51.0;11.0;false\n50.0;10.0;false\n";
        // The file name "Nord_DE9.csv" supplies the region name before the underscore and the id
        // after it.
        RegionData region = read("Nord_DE9.csv", csv);
        assertEquals("DE9", region.getRegionId());
        assertEquals("Nord", region.getRegionName());
        assertEquals(2, region.getPolygonOptions().size());
        // buildPath tests (x, y) as (lon, lat). 13.9, 52.2 lies in the first triangle, below its
        // edge y = x + 39. 13.55, 52.45 lies in the hole triangle, so it is not contained. 10.9,
        // 50.2 lies in the third triangle.
        assertTrue(RegionLoader.buildPath(region).contains(13.9, 52.2));
        assertTrue(!RegionLoader.buildPath(region).contains(13.55, 52.45));
        assertTrue(RegionLoader.buildPath(region).contains(10.9, 50.2));

        // A file whose name and content hold non-ASCII characters reads as null rather than as a
        // region.
        assertNull(read("Süd_DE8.csv", "52.0;13.0;false\n52.0;14.0;false\n53.0;14.0;false\n52.0;13.0;false\n# ü\n"));
    }

    @Test
    public void nothingNewGivesNoAnswerAndABusyServerIsAskedOnce() throws Exception {
        // With no warnings on the server, the client returns null rather than an empty answer.
        assertNull(WeatherProxyClient.fetchRegionWarnings(context, "52.52", "13.4", "DE1", null, null, null, null));

        server.addWarning(warning("DE1", "e1", now + 3600000L, "7", ""));
        // The server fails once with 503 and then succeeds, so the client retries once. The server
        // has then seen three requests: one from the first call and two from this one.
        server.failNext(503, 1);
        JSONObject answer = WeatherProxyClient.fetchRegionWarnings(context, "52.52", "13.4", "DE1", null, null, null, null);
        assertEquals("e1", answer.getJSONArray("warnings").getJSONObject(0).getString("eId"));
        assertEquals(3, server.getRequests().size());

        // Two 503s in a row use up the single retry. The call throws HttpIOException, and
        // shouldReport marks that error as one not to report.
        server.failNext(503, 2);
        try {
            WeatherProxyClient.fetchRegionWarnings(context, "52.52", "13.4", "DE1", null, null, null, null);
            fail();
        } catch (HttpIOException expected) {
            assertTrue(!HttpClient.shouldReport(expected));
        }
    }

    private RegionData read(String name, String csv) {
        byte[] bytes = csv.getBytes(StandardCharsets.UTF_8);
        // Passes the byte count as the stream length; the other arguments are the same for every
        // call.
        return RegionLoader.readRegion(context, new ByteArrayInputStream(bytes), name, 8, bytes.length, null);
    }

    /**
     * Queues work through enqueue and waits for it to end. It runs up to 400 rounds of idling the
     * main looper plus a 25 ms sleep, about ten seconds plus the looper's own time.
     */
    private void runWorker(Runnable enqueue, String tag) throws Exception {
        int before = WorkManager.getInstance(context).getWorkInfosByTag(tag).get().size();
        enqueue.run();
        for (int i = 0; i < 400; i++) {
            ShadowLooper.idleMainLooper();
            List<WorkInfo> infos = WorkManager.getInstance(context).getWorkInfosByTag(tag).get();
            // Work counts as done only when the tag has more entries than before the call and all
            // of them are finished. Otherwise a finished earlier run on the same tag would end the
            // wait before the new work starts.
            boolean finished = infos.size() > before;
            for (WorkInfo info : infos) {
                finished &= info.getState().isFinished();
            }
            if (finished) {
                for (WorkInfo info : infos) {
                    // A finished state includes FAILED and CANCELLED, and only FAILED is rejected
                    // here.
                    assertTrue(info.getState() != WorkInfo.State.FAILED);
                }
                return;
            }
            Thread.sleep(25);
        }
        fail("work did not finish: " + tag + " " + WorkManager.getInstance(context).getWorkInfosByTag(tag).get());
    }

    private WarningStore open() {
        WarningStore store = new WarningStore(context);
        store.openDatabase();
        return store;
    }

    /**
     * Published and validFrom lie one hour before now, and expires equals validTo. The polygon
     * argument is stored as given; it is an empty string for plain region warnings in these tests.
     */
    private JSONObject warning(String regionId, String eId, long validTo, String type, String polygon) throws Exception {
        return new JSONObject().put("regionId", regionId).put("eId", eId).put("cancellation", "false")
                .put("published", now - 3600000L).put("validFrom", now - 3600000L).put("validTo", validTo)
                .put("expires", validTo).put("warningText", "Sturm " + eId).put("warningTypeId", type)
                .put("severity", "4").put("certainty", "2").put("geoType", "1").put("lang", "de")
                .put("warningSource", "dwd").put("polygon", polygon);
    }

    /**
     * Builds a region JSON with one polygon. The outer ring comes from the south, west, north and
     * east bounds, and a hole given as {s, w, n, e} adds one hole ring.
     */
    private static JSONObject square(String code, String name, double s, double w, double n, double e, double[] hole) throws Exception {
        JSONObject polygon = new JSONObject().put("outer", ring(s, w, n, e));
        if (hole != null) {
            polygon.put("holes", new JSONArray().put(ring(hole[0], hole[1], hole[2], hole[3])));
        }
        return new JSONObject().put("code", code).put("name", name).put("polygons", new JSONArray().put(polygon));
    }

    /**
     * Four [lat, lon] corners in the order south-west, south-east, north-east, north-west; the
     * ring is not closed by repeating the first point.
     */
    private static JSONArray ring(double s, double w, double n, double e) throws Exception {
        return new JSONArray().put(new JSONArray().put(s).put(w)).put(new JSONArray().put(s).put(e))
                .put(new JSONArray().put(n).put(e)).put(new JSONArray().put(n).put(w));
    }

    /**
     * A warning without an eId adds "" to the set.
     */
    private static Set<String> eIds(List<JSONObject> warnings) {
        Set<String> ids = new HashSet<>();
        for (JSONObject w : warnings) {
            ids.add(w.optString("eId"));
        }
        return ids;
    }

    private static Set<String> set(String... values) {
        return new HashSet<>(java.util.Arrays.asList(values));
    }
}
