/*
 * Robolectric tests of how the app registers each stored location with a local test backend under
 * a push token, drops the registration of a removed location, skips unchanged ones, retries failed
 * ones and schedules the background check. setUp clears app state left by earlier tests, starts
 * the server and writes two locations: the main one (id null, shown as "null" in keys and tags)
 * with the privacy policy accepted and fixed coordinates, and location "2". Each test drives the
 * app through newToken (the messaging service's onNewToken) or BackgroundCheckScheduler. It then
 * reads the server's registrations, keyed as token_locationId, the location preferences, and the
 * enqueued WorkManager checks counted by checks. tearDown stops the server and unbinds the app
 * through TestBackend.
 */
package de.syrero.unwetter.gm.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.fragment.app.Fragment;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import de.syrero.android.core.widget.MainFragmentActivity;
import de.syrero.unwetter.gm.util.UnwetterCheckBackgroundJobService;
import de.syrero.unwetter.gm.TestBackend;
import de.syrero.unwetter.server.BackendServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import unnamed.BackgroundCheckScheduler;
import unnamed.LocationSettingsFragment;
import unnamed.LocationUtils;
import unnamed.WarningStore;

/** Push registration of the locations with the backend, and the background check. */
@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {

    /**
     * Application context used by setUp, the helpers and every WorkManager lookup.
     */
    private Context context;
    private BackendServer server;
    /**
     * Preferences of the main location (looked up with a null id) and of location "2"; setUp fills
     * both before any test runs.
     */
    private SharedPreferences main;
    private SharedPreferences second;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // a test before this one may leave WorkManager and the registrar bound to its application
        TestBackend.resetApp(context);
        // POST_NOTIFICATIONS is granted before the backend starts, so every test runs with
        // notifications allowed.
        shadowOf((Application) context).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        server = TestBackend.start(context);
        main = LocationUtils.getPreferences(context, null);
        // The automatic location is off, so the stored coordinates are the ones sent; the
        // "locations" set holding "2" makes location 2 part of the registration. commit writes
        // synchronously, so the values are in place before the first call.
        main.edit().putBoolean("privacyPolicy", true).putBoolean("location_main_automatic", false)
                .putString("latitude_new", "52.52").putString("longitude_new", "13.4")
                .putStringSet("locations", Collections.singleton("2")).commit();
        second = LocationUtils.getPreferences(context, "2");
        // Location 2's coordinates, which the first test expects to arrive at the server as lat
        // and lon.
        second.edit().putString("latitude_new", "48.1").putString("longitude_new", "11.5").commit();
    }

    @After
    public void tearDown() throws Exception {
        TestBackend.stop(context, server);
    }

    @Test
    public void newPushTokenRegistersEveryLocationAndKeepsTheServersAnswer() throws Exception {
        // The assertions right after it rely on the registration having finished when newToken
        // returns.
        newToken("tokenA");

        Map<String, Map<String, String>> registered = server.getRegistrations();
        // One registration per location, keyed as token, underscore, location id; the main
        // location's id appears as "null".
        assertEquals(new HashSet<>(List.of("tokenA_null", "tokenA_2")), registered.keySet());
        assertEquals("48.1", registered.get("tokenA_2").get("lat"));
        assertEquals("11.5", registered.get("tokenA_2").get("lon"));
        assertEquals("tokenA", main.getString("registration_id", null));
        // The "number" the server returns for each registration is stored as
        // gcm_registration_status in that location's own preferences.
        assertEquals(Integer.parseInt(registered.get("tokenA_null").get("number")), main.getInt("gcm_registration_status", -1));
        assertEquals(Integer.parseInt(registered.get("tokenA_2").get("number")), second.getInt("gcm_registration_status", -1));
        // Registering leaves exactly one enqueued background check per location.
        assertEquals(1, checks("null"));
        assertEquals(1, checks("2"));

        // the next token replaces the registrations made with the one before
        newToken("tokenB");
        // Comparing the whole key set shows the tokenA entries are gone, not only that tokenB ones
        // were added.
        assertEquals(new HashSet<>(List.of("tokenB_null", "tokenB_2")), server.getRegistrations().keySet());
        assertEquals("tokenA", main.getString("regId_previous", null));
        // Still one check for location 2, so registering again replaces the check rather than
        // adding a second one.
        assertEquals(1, checks("2"));
    }

    @Test
    public void removedLocationIsUnregistered() throws Exception {
        newToken("tokenA");
        // Location 2 leaves the set while its preferences stay, so the next scheduling for it
        // finds a location that no longer belongs.
        main.edit().putStringSet("locations", Collections.<String>emptySet()).commit();

        // runWorker runs the action and then waits for the work tagged "<package>_remove_2", which
        // scheduling location 2 enqueues once the location is out of the set.
        TestBackend.runWorker(context, () -> BackgroundCheckScheduler.schedule(context, "2", "test"), context.getPackageName() + "_remove_2");

        assertEquals(Collections.singleton("tokenA_null"), server.getRegistrations().keySet());
        // With the registration removed, the location's pending request marker is gone too.
        assertFalse(second.contains("gcm_registration_request"));
    }

    @Test
    public void deletedLocationIsUnregisteredAtOnce() throws Exception {
        newToken("tokenA");
        // Opens the settings screen of location 2 inside MainFragmentActivity, which takes the
        // fragment class and location from the extras.
        Intent intent = new Intent(context, MainFragmentActivity.class).setAction("none")
                .putExtra("class", LocationSettingsFragment.class).putExtra("locationId", "2");
        MainFragmentActivity activity = Robolectric.buildActivity(MainFragmentActivity.class, intent).setup().get();
        Fragment screen = activity.getSupportFragmentManager().findFragmentById(de.syrero.unwetter.gm.R.id.fragmentActivity);

        // Choosing menu item 6 on that screen deletes the location; the test waits for the same
        // removal work as above.
        TestBackend.runWorker(context, () -> screen.onOptionsItemSelected(new RoboMenuItem(6)), context.getPackageName() + "_remove_2");

        assertEquals(Collections.singleton("tokenA_null"), server.getRegistrations().keySet());
    }

    @Test
    public void unchangedRegistrationIsNotSentAgainAndAFailureIsRetried() throws Exception {
        newToken("tokenA");
        // Request count after the first registration, as the baseline.
        int requests = server.getRequests().size();
        // Same token and coordinates: scheduling sends nothing, so the count stays the same.
        BackgroundCheckScheduler.schedule(context, null, "test");
        assertEquals(requests, server.getRequests().size());

        // the user's own check sends it; the server is down: marked for the diagnose, checked again soon
        server.failNext(503, 1);
        // The third argument true marks a check the user asked for, which sends even an unchanged
        // registration; the failed send sets the recheck flag.
        BackgroundCheckScheduler.scheduleCheck(context, null, true, "test");
        assertTrue(main.getBoolean("gcm_registration_recheck_pending", false));
        // The second send reaches the server and clears the flag.
        BackgroundCheckScheduler.scheduleCheck(context, null, true, "test");
        assertFalse(main.getBoolean("gcm_registration_recheck_pending", false));
    }

    @Test
    public void withoutAPushTokenNothingIsSentAndTheCheckComesSooner() throws Exception {
        // Firebase cannot give a token here (placeholder project): registering waits for one
        BackgroundCheckScheduler.schedule(context, null, "test");
        // Runs the main looper for about one second (40 rounds of 25 ms) so an asynchronous token
        // request can end.
        for (int i = 0; i < 40; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(25);
        }
        assertTrue(server.getRequests().isEmpty());
        assertNull(main.getString("registration_id", null));
        assertEquals(1, checks("null"));
        // schedulingWhen holds the planned time of the next check; its distance from now in
        // minutes must stay under an hour.
        long inMinutes = (main.getLong("schedulingWhen", 0) - System.currentTimeMillis()) / 60000L;
        assertTrue(inMinutes < 60);
    }

    @Test
    public void withoutThePrivacyPolicyNothingIsRegistered() throws Exception {
        // The policy is declined before the token arrives.
        main.edit().putBoolean("privacyPolicy", false).commit();
        newToken("tokenA");
        assertTrue(server.getRegistrations().isEmpty());
        // Besides sending nothing, no background check is enqueued.
        assertEquals(0, checks("null"));
    }

    @Test
    public void backgroundCheckPullsTheWarningsAndRegistersTheLocation() throws Exception {
        // A stored token lets the background check register without waiting for a new one.
        main.edit().putString("registration_id", "tokenA").commit();
        // Region Mitte and one warning for DE1, valid from now for an hour.
        server.addRegion(TestBackend.mitte());
        long now = System.currentTimeMillis();
        server.addWarning(new JSONObject().put("regionId", "DE1").put("eId", "e1").put("cancellation", "false")
                .put("published", now).put("validFrom", now).put("validTo", now + 3600000L).put("expires", now + 3600000L)
                .put("warningText", "Sturm").put("warningTypeId", "51").put("severity", "4").put("certainty", "2"));

        // Enqueues the check worker as the scheduler would, with forceServer false, and waits for
        // the work tagged "check".
        TestBackend.runWorker(context, () -> WorkManager.getInstance(context).enqueue(new OneTimeWorkRequest.Builder(UnwetterCheckBackgroundJobService.class)
                .setInputData(new androidx.work.Data.Builder().putBoolean("forceServer", false).putString("origin", "test").build())
                .addTag("check").build()), "check");
        // With a null action this only waits for the region load that the check enqueued for DE1.
        TestBackend.runWorker(context, null, context.getPackageName() + "_loadRegionWarnings_-1,DE1");

        WarningStore store = new WarningStore(context);
        store.openDatabase();
        // The warning the region load stored is valid at now.
        assertEquals(1, store.getWarningsByRegion("DE1", now).size());
        store.close();
        // schedulingLast is written by the check run.
        assertTrue(main.contains("schedulingLast"));
        assertTrue(server.getRegistrations().containsKey("tokenA_null"));
        assertEquals(1, checks("null"));
    }

    private void newToken(String token) {
        // Builds GcmIntentService through its lifecycle and hands it the token directly.
        Robolectric.setupService(GcmIntentService.class).onNewToken(token);
    }

    private int checks(String locationId) throws Exception {
        int n = 0;
        // Each location has its own tag "<package>_checkBg_<id>"; only ENQUEUED work counts, so
        // finished or cancelled checks are not included. get() blocks until WorkManager answers.
        for (WorkInfo info : WorkManager.getInstance(context).getWorkInfosByTag(context.getPackageName() + "_checkBg_" + locationId).get()) {
            n += info.getState() == WorkInfo.State.ENQUEUED ? 1 : 0;
        }
        return n;
    }

}
