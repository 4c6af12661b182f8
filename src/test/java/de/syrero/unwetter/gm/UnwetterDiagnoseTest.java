/*
 * Robolectric tests for the diagnostic screen. It runs eight checks, each a task whose
 * `result.cleared` flag, icon description and text tell pass or fail, and a tap on a failed row
 * offers a remedy. `setUp` starts a `BackendServer` on a free port and points `HttpClient` at it
 * through a system property. The two `@After` methods close any screen, clear the property, stop
 * the server and reset the app's singletons. `runChecks` starts the screen and `await` waits until
 * the contact bar appears, which marks that all checks have answered. Tests change preferences,
 * permissions, package flags or the server, then rerun the checks.
 */
package de.syrero.unwetter.gm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.net.InetAddress;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.TimeZone;

import de.syrero.unwetter.server.BackendServer;
import unnamed.HttpClient;
import unnamed.IconTextUpdateTask;
import unnamed.LocationUtils;
import unnamed.RegionLoader;

@RunWith(RobolectricTestRunner.class)
public class UnwetterDiagnoseTest {

    private Application app;
    private BackendServer server;
    private ActivityController<UnwetterDiagnose> controller;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Cleared so each test starts with no registrar instance left by an earlier one.
        unnamed.WeatherAlertRegistrar.instance = null;
        // Port 0 lets the system choose a free port; `getBaseUrl` then reports the actual address.
        server = new BackendServer(0);
        server.start();
        // `HttpClient` reads its server base URL from this property; tests replace it to point at
        // a dead or lagging server.
        System.setProperty(HttpClient.SERVER_PROPERTY, server.getBaseUrl());
    }

    @After
    public void tearDown() {
        // Null when the test never started the screen.
        if (controller != null) {
            controller.close();
        }
        System.clearProperty(HttpClient.SERVER_PROPERTY);
        server.stop();
    }

    @After
    public void forgetSingletons() throws Exception {
        TestBackend.resetApp(app);
    }

    /** Starts the screen as AppHelp does and waits until all eight checks have answered. */
    private UnwetterDiagnose runChecks() throws InterruptedException {
        // Started with action "none" as `AppHelp` does. The controller is kept in a field so tests
        // and `tearDown` can close it.
        controller = Robolectric.buildActivity(UnwetterDiagnose.class, new Intent(app, UnwetterDiagnose.class).setAction("none")).setup();
        return await(controller.get());
    }

    private static UnwetterDiagnose await(UnwetterDiagnose d) throws InterruptedException {
        // Polls at most 1000 times, sleeping 10 ms and then running the work queued on the main
        // looper, so about ten seconds before the assertion below fails.
        for (int i = 0; i < 1000 && d.contactBar.getVisibility() != View.VISIBLE; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(View.VISIBLE, d.contactBar.getVisibility());
        return d;
    }

    private static String text(IconTextUpdateTask task) {
        return task.textView.getText().toString();
    }

    /** A main location found by the device a minute ago, with permission and providers on. */
    private void goodDevice() {
        // Grants both location permissions, enables the GPS and network providers, and stores a
        // fix at 52.52/13.40 dated one minute (60,000 ms) ago.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager lm = app.getSystemService(LocationManager.class);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(52.52);
        fix.setLongitude(13.40);
        LocationUtils.storeLastLocation(app, fix);
        LocationUtils.getPreferences(app, null).edit().putLong("xytime_actual", System.currentTimeMillis() - 60_000).commit();
    }

    @Test
    public void checksAnswerTapShowsDetailAndContactMailsTheFeedback() throws Exception {
        UnwetterDiagnose d = runChecks();
        // Once all checks have answered, the progress holder is hidden.
        assertEquals(View.GONE, d.progressBarHolder.getVisibility());
        assertTrue(d.connectivityTask.result.cleared);
        // A passed row is described as ok; a failed one carries the `resolveTitle` text.
        assertEquals(app.getString(android.R.string.ok), d.connectivityIcon.getContentDescription());
        // The main location has no region: the row fails and a tap explains why.
        assertFalse(d.coverageTask.result.cleared);
        assertEquals(app.getString(R.string.resolveTitle), d.coverageIcon.getContentDescription());
        // Robolectric's showDialog asks only the one-argument onCreateDialog, so the dialog the
        // framework would build from the two-argument one is built here.
        d.coverage.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Integer.valueOf(136), shadowOf(d).getLastShownDialogId());

        d.contact.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Integer.valueOf(137), shadowOf(d).getLastShownDialogId());
        // Dialog 137 is built by hand for the same reason given above, then filled in and
        // confirmed.
        AlertDialog contact = (AlertDialog) d.onCreateDialog(137, null);
        contact.show();
        ((EditText) contact.findViewById(R.id.text)).setText("No alarm came");
        contact.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The started intent is a chooser wrapping the mail intent in `EXTRA_INTENT`. The mail
        // text starts with the typed words and then lists each check as diag.name=cleared.
        Intent chooser = shadowOf(d).getNextStartedActivity();
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        String feedback = mail.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(feedback, feedback.startsWith("No alarm came"));
        assertTrue(feedback, feedback.contains("diag.connectivityTask=true"));
        assertTrue(feedback, feedback.contains("diag.coverageTask=false"));
        // Once the chooser returns `RESULT_OK`, the screen finishes.
        shadowOf(d).receiveResult(chooser, Activity.RESULT_OK, null);
        assertTrue(d.isFinishing());
    }

    /** A server whose clock is an hour behind (the JDK server would stamp its own Date). */
    private static java.net.ServerSocket laggingServer() throws java.io.IOException {
        // Binds a free loopback port with a backlog of 8. A daemon thread, which cannot keep the
        // JVM alive, answers one connection at a time.
        java.net.ServerSocket socket = new java.net.ServerSocket(0, 8, InetAddress.getLoopbackAddress());
        Thread t = new Thread(() -> {
            while (!socket.isClosed()) {
                try (java.net.Socket s = socket.accept()) {
                    java.io.BufferedReader in = new java.io.BufferedReader(new java.io.InputStreamReader(s.getInputStream()));
                    // Skips request lines until the blank line that ends the headers. A closed
                    // stream yields null, throws, and the catch below swallows it.
                    while (!in.readLine().isEmpty()) { }
                    // HTTP date format in English and GMT, stamped 3,600,000 ms (one hour) in the
                    // past, with an empty body and the connection closed.
                    SimpleDateFormat f = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
                    f.setTimeZone(TimeZone.getTimeZone("GMT"));
                    s.getOutputStream().write(("HTTP/1.1 200 OK\r\nDate: " + f.format(new Date(System.currentTimeMillis() - 3600_000))
                            + "\r\nContent-Length: 0\r\nConnection: close\r\n\r\n").getBytes("US-ASCII"));
                } catch (Exception e) {
                    // closed
                }
            }
        });
        t.setDaemon(true);
        t.start();
        return socket;
    }

    @Test
    public void connectivityAndClockFailAndPassWithTheServer() throws Exception {
        UnwetterDiagnose d = runChecks();
        assertTrue(d.connectivityTask.result.cleared);
        assertTrue(d.timeTask.result.cleared);
        // Closed before the next run, so only one diagnostic screen is alive at a time.
        controller.close();

        // Nothing listens: no connection, and a clock that cannot be asked counts as right.
        System.setProperty(HttpClient.SERVER_PROPERTY, "http://127.0.0.1:1");
        d = runChecks();
        assertFalse(d.connectivityTask.result.cleared);
        assertTrue(text(d.connectivityTask), text(d.connectivityTask).startsWith("The server cannot be reached ("));
        // An unreachable server leaves the clock unchecked, and the clock row still passes.
        assertTrue(d.timeTask.result.cleared);
        controller.close();

        // Closing the socket at the end of the block makes `accept` throw and ends the thread's
        // loop.
        try (java.net.ServerSocket lagging = laggingServer()) {
            System.setProperty(HttpClient.SERVER_PROPERTY, "http://127.0.0.1:" + lagging.getLocalPort());
            d = runChecks();
            assertTrue(d.connectivityTask.result.cleared);
            assertFalse(d.timeTask.result.cleared);
            d.time.performClick();
            shadowOf(Looper.getMainLooper()).idle();
            // Tapping the failed clock row opens the system date settings for a result.
            assertEquals(Settings.ACTION_DATE_SETTINGS, shadowOf(d).getNextStartedActivityForResult().intent.getAction());
        }
    }

    @Test
    public void updateFailsWhenTheServerKnowsANewerVersion() throws Exception {
        assertTrue(runChecks().updateTask.result.cleared);
        controller.close();
        // Once the server reports version 2 of "Unwetter", the update check fails.
        server.setLatestVersion("Unwetter", 2);
        UnwetterDiagnose d = runChecks();
        assertFalse(d.updateTask.result.cleared);
        d.update.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The update row opens the address held in `R.string.paid`.
        assertEquals(app.getString(R.string.paid), shadowOf(d).getNextStartedActivity().getDataString());
    }

    @Test
    public void alarmFailsForALocationWithAlarmsOff() throws Exception {
        assertTrue(runChecks().alarmTask.result.cleared);
        controller.close();
        // With alarms off and no weekdays set for the main location, the alarm check fails and
        // lists two entries.
        LocationUtils.getPreferences(app, null).edit().putBoolean("enable_cb", false).putInt("weekdays", 0).commit();
        UnwetterDiagnose d = runChecks();
        assertFalse(d.alarmTask.result.cleared);
        assertEquals(2, d.alarmTask.result.entries.size());
    }

    @Test
    public void widgetFailsOnExternalStorage() throws Exception {
        assertTrue(runChecks().widgetTask.result.cleared);
        controller.close();
        // Sets the external-storage flag on the app's shared `ApplicationInfo`. The widget check
        // then fails, and its row opens the app details settings.
        app.getApplicationInfo().flags |= ApplicationInfo.FLAG_EXTERNAL_STORAGE;
        UnwetterDiagnose d = runChecks();
        assertFalse(d.widgetTask.result.cleared);
        d.widget.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(d).getNextStartedActivity().getAction());
    }

    @Test
    public void pushPassesOnlyOnceAMessageWasReceived() throws Exception {
        UnwetterDiagnose d = runChecks();
        // Without a registration or a received message the push check fails, and its text mentions
        // `diagnose_receipt`.
        assertFalse(d.gcmTask.result.cleared);
        assertTrue(text(d.gcmTask), text(d.gcmTask).contains(app.getString(R.string.diagnose_receipt)));
        controller.close();
        // A registration id plus a message received just now make the push check pass.
        LocationUtils.getPreferences(app, null).edit().putString("registration_id", "reg-1")
                .putLong("gcm_lastReceived", System.currentTimeMillis()).commit();
        d = runChecks();
        assertTrue(text(d.gcmTask), d.gcmTask.result.cleared);
    }

    @Test
    public void locationPassesForAFreshFixAndPicksAPlaceForAnInvalidOne() throws Exception {
        UnwetterDiagnose d = runChecks();
        // With no permission and no fix, the location check fails. `goodDevice` then makes it
        // pass.
        assertFalse(d.locationTask.result.cleared);
        controller.close();
        goodDevice();
        assertTrue(runChecks().locationTask.result.cleared);
        controller.close();

        // A saved location without a position: its fix opens the map picker, the pick is stored there.
        LocationUtils.getPreferences(app, null).edit().putStringSet("locations", new HashSet<>(java.util.Collections.singleton("2"))).commit();
        d = runChecks();
        assertFalse(d.locationTask.result.cleared);
        d.location.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent pick = shadowOf(d).getNextStartedActivityForResult().intent;
        assertEquals(MapMaps.class.getName(), pick.getComponent().getClassName());
        assertEquals("2", pick.getStringExtra("locationId"));
        shadowOf(d).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("latitude_new", "48.1").putExtra("longitude_new", "11.5"));
        // The pick is stored under location "2", and the main location's automatic setting is not
        // turned off.
        assertEquals("48.1", LocationUtils.getPreferences(app, "2").getString("latitude_new", null));
        assertTrue(LocationUtils.getPreferences(app, null).getBoolean("location_main_automatic", true));
    }

    /** Shows the location permission dialog and presses one of its buttons. */
    private static void permissionDialog(UnwetterDiagnose d, int button) {
        // Idles once so the dialog fragment tagged "locationPermission" is shown, and again after
        // the click so its effect is applied.
        d.locationPermissionDialog();
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment dialog = (DialogFragment) d.getSupportFragmentManager().findFragmentByTag("locationPermission");
        ((AlertDialog) dialog.getDialog()).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void permissionDialogAbortClosesItAndManualPicksTheMainLocation() throws Exception {
        // Denied once before: Android would show the reason again.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION, true);
        LocationUtils.getPreferences(app, null).edit().putStringSet("locations", new HashSet<>(java.util.Collections.singleton("2"))).commit();
        UnwetterDiagnose d = runChecks();
        // The fix of location "2" opens the picker first; it is left without a pick.
        d.location.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The picker for "2" is cancelled, so location "2" keeps no position.
        shadowOf(d).receiveResult(shadowOf(d).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);

        // The negative button only closes the dialog; no fragment remains.
        permissionDialog(d, DialogInterface.BUTTON_NEGATIVE);
        assertNull(d.getSupportFragmentManager().findFragmentByTag("locationPermission"));

        // The neutral button opens the picker for the main location. The pick is stored there,
        // automatic location turns off, and "2" stays without a position.
        permissionDialog(d, DialogInterface.BUTTON_NEUTRAL);
        Intent pick = shadowOf(d).getNextStartedActivityForResult().intent;
        shadowOf(d).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("latitude_new", "48.1").putExtra("longitude_new", "11.5"));
        assertEquals("48.1", LocationUtils.getPreferences(app, null).getString("latitude_new", null));
        assertFalse(LocationUtils.getPreferences(app, null).getBoolean("location_main_automatic", true));
        assertNull(LocationUtils.getPreferences(app, "2").getString("latitude_new", null));
    }

    @Test
    public void coverageFailsForALocationLackingARegion() throws Exception {
        goodDevice();
        // Region DE1's outer ring spans 52.4 to 52.6 and 13.2 to 13.6, which contains the main fix
        // at 52.52/13.40.
        server.addRegion(new org.json.JSONObject().put("code", "DE1").put("name", "Mitte").put("polygons", new org.json.JSONArray()
                .put(new org.json.JSONObject().put("outer", new org.json.JSONArray("[[52.4,13.2],[52.4,13.6],[52.6,13.6],[52.6,13.2]]")))));
        RegionLoader.downloadRegionsAt(app, new double[] {13.40, 52.52});
        assertTrue(runChecks().coverageTask.result.cleared);
        controller.close();

        // Location "Alm" at 47.4/11.0 lies outside that ring, so coverage fails and its text is
        // prefixed with the location's name.
        LocationUtils.getPreferences(app, null).edit().putStringSet("locations", new HashSet<>(java.util.Collections.singleton("2"))).commit();
        LocationUtils.getPreferences(app, "2").edit().putString("name", "Alm").putString("latitude_new", "47.4").putString("longitude_new", "11.0").commit();
        UnwetterDiagnose d = runChecks();
        assertFalse(d.coverageTask.result.cleared);
        assertEquals("Alm: " + app.getString(R.string.diagnose_region_missing), text(d.coverageTask));
    }
}
