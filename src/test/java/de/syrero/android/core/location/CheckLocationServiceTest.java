package de.syrero.android.core.location;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;


import androidx.work.Configuration;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;

import java.util.List;
import java.util.concurrent.Executors;

import de.syrero.unwetter.gm.TestBackend;
import de.syrero.unwetter.gm.util.UnwetterCheckBackgroundJobService;
import de.syrero.unwetter.server.BackendServer;
import unnamed.LocationUtils;
import unnamed.WarningStore;

@RunWith(RobolectricTestRunner.class)
public class CheckLocationServiceTest {

    private Application app;
    /**
     * Shadow of the system LocationManager; simulateLocation on it supplies both the starting fix
     * and the later move that has to reach GeofenceReceiver.
     */
    private ShadowLocationManager locationManager;

    private BackendServer server;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Resetting before the server starts keeps work and singletons left over from an earlier
        // test from acting against this test's server.
        TestBackend.resetApp(app);
        // the backend holds region Mitte (Berlin) with a warning; the app has a push token and may check
        server = TestBackend.start(app);
        server.addRegion(TestBackend.mitte());
        // One warning for DE1 with id "e1", not a cancellation, valid from a minute ago for three
        // days.
        server.addWarning(new JSONObject(TestBackend.warning("e1", "false", System.currentTimeMillis())));
        // commit writes synchronously, so the consent and token are stored before any worker reads
        // them.
        LocationUtils.getPreferences(app, null).edit().putBoolean("privacyPolicy", true)
                .putString("registration_id", "tokenA").commit();
        // Only the notification permission is granted here; the first test relies on location
        // permission still being missing.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // a device with Play services and a network position
        PackageInfo playServices = new PackageInfo();
        playServices.packageName = "com.google.android.gms";
        // The package is installed without any code, only under that name, so a lookup of the
        // package finds it.
        shadowOf(app.getPackageManager()).installPackage(playServices);
        locationManager = shadowOf((LocationManager) app.getSystemService(Application.LOCATION_SERVICE));
        locationManager.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        locationManager.simulateLocation(location(8.68, 50.11));
        // resetApp cleared the default instance, so a new one can be initialised; its single
        // background thread runs the workers while the test thread idles the main looper.
        WorkManager.initialize(app, new Configuration.Builder()
                .setExecutor(Executors.newSingleThreadExecutor()).build());
    }

    @After
    public void tearDown() throws Exception {
        // Cancels and clears the app's work and singletons, clears the server property, then stops
        // the server.
        TestBackend.stop(app, server);
    }

    /** The main location's check stored the warnings of Mitte and registered the position in Berlin. */
    private void assertCheckedInMitte() throws Exception {
        // The null argument waits for work the app enqueued itself under the tag built from the
        // package name, "_loadRegionWarnings_-1,DE1".
        TestBackend.runWorker(app, null, app.getPackageName() + "_loadRegionWarnings_-1,DE1");
        WarningStore store = new WarningStore(app);
        store.openDatabase();
        // Exactly the one warning from setUp; the query passes the current time, so the warning
        // must still be valid now.
        assertEquals(1, store.getWarningsByRegion("DE1", System.currentTimeMillis()).size());
        store.close();
        // The registration is keyed "tokenA_null" and records the latitude as the string "52.52",
        // taken from the moved fix.
        assertEquals("52.52", server.getRegistrations().get("tokenA_null").get("lat"));
    }

    private static Location location(double longitude, double latitude) {
        Location location = new Location(LocationManager.NETWORK_PROVIDER);
        location.setLongitude(longitude);
        location.setLatitude(latitude);
        location.setTime(System.currentTimeMillis());
        // Setting both times to now makes the fix count as fresh wherever its age is checked.
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return location;
    }

    /** Runs the check as the app starts it and waits, serving the main thread, until it ended. */
    private void runCheck() throws Exception {
        // pruneWork drops finished work so that the unique work found below belongs to this run;
        // without it a finished earlier run would end the wait at once.
        WorkManager.getInstance(app).pruneWork().getResult().get();
        LocationUtils.checkLocationService(app, true, "test");
        // Polls every 20 ms for at most 15 seconds.
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            // Runs callbacks the check posted to the main thread, such as location deliveries,
            // which nothing else would run in this test.
            shadowOf(Looper.getMainLooper()).idle();
            List<WorkInfo> infos = WorkManager.getInstance(app)
                    .getWorkInfosForUniqueWork(app.getPackageName() + "_checkLocation").get();
            // Only the first entry of the unique work is inspected; finished covers succeeded,
            // failed and cancelled alike.
            if (!infos.isEmpty() && infos.get(0).getState().isFinished()) {
                return;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("the location check did not end");
    }

    @Test
    public void checkStoresTheDevicePositionAndUpdatesReachGeofenceReceiver() throws Exception {
        // without the permission nothing is fetched
        runCheck();
        // Without location permission no position is stored, so the current location is not valid.
        assertFalse(LocationUtils.isValidLocation(LocationUtils.queryCurrentLocation(app, null)));

        // a manual main location keeps its own position
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        // Main location set by hand through the keys longitude_new and latitude_new.
        LocationUtils.getPreferences(app, null).edit().putBoolean("location_main_automatic", false)
                .putString("longitude_new", "6.96").putString("latitude_new", "50.94").commit();
        runCheck();
        assertArrayEquals(new double[]{6.96, 50.94}, LocationUtils.queryCurrentLocation(app, null), 1e-9);
        // The last device location stays invalid because the check did not fetch a fix for a
        // manual location.
        assertFalse(LocationUtils.isValidLocation(LocationUtils.getLastLocation(app, null)));

        // following the device, the check stores its position
        LocationUtils.getPreferences(app, null).edit().putBoolean("location_main_automatic", true).commit();
        runCheck();
        assertArrayEquals(new double[]{8.68, 50.11}, LocationUtils.queryCurrentLocation(app, null), 1e-9);
        long age = LocationUtils.getLocationAge(app, LocationUtils.getPreferences(app, null), null);
        // An age within 5 seconds of zero shows the fix was stored by this check.
        assertEquals(0, age, 5000);

        // the device moves: the registered update starts GeofenceReceiver, which stores the fix
        locationManager.simulateLocation(location(13.40, 52.52));
        // The location update arrives as a service intent that Robolectric only records, so the
        // test starts that service itself.
        Intent started = shadowOf(app).getNextStartedService();
        assertNotNull(started);
        Robolectric.buildService(GeofenceReceiver.class, started).create().startCommand(0, 1);

        // 13.40 E, 52.52 N lies inside the DE1 square of 52.4..52.6 N and 13.2..13.6 E.
        assertArrayEquals(new double[]{13.40, 52.52}, LocationUtils.queryCurrentLocation(app, null), 1e-9);
        // moved into Mitte: the main location is checked there at once
        assertCheckedInMitte();
    }

    @Test
    public void firstCheckAfterThePermissionUsesTheDevicePosition() throws Exception {
        // The fix is already in Berlin before the permission is granted, so the first check after
        // granting finds a position inside DE1.
        locationManager.simulateLocation(location(13.40, 52.52));
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);

        // Enqueues the background check under the tag "check" and waits until that work has
        // finished.
        TestBackend.runWorker(app, () -> WorkManager.getInstance(app).enqueue(new OneTimeWorkRequest.Builder(
                UnwetterCheckBackgroundJobService.class).addTag("check").build()), "check");

        assertCheckedInMitte();
    }
}
