/*
 * Feeds pushed warning messages through TestBackend.receive and checks how push handling treats
 * the main location. It covers a single alarm, deferral to allowed hours or days through
 * WorkManager, no repeat for a warning already seen, and cancellation. setUp places the main
 * location by hand at LAT/LON inside region Mitte, sets its filter, colour and an empty sound
 * setting, and downloads the regions at that point so the pushed region can be matched to the
 * location. Deferred alarms are queued under the package name plus "_fcmAlarm_null", and
 * TestBackend.runWorker replays them through FcmAlarmService.schedule.
 */
package de.syrero.unwetter.gm.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import de.syrero.unwetter.gm.TestBackend;
import de.syrero.unwetter.server.BackendServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import unnamed.AppUtils;
import unnamed.LocationUtils;
import unnamed.RegionLoader;
import unnamed.WarningStore;

/** A pushed warning for the region of a location: alarm, deferral, cancellation. */
@RunWith(RobolectricTestRunner.class)
public class PushAlarmTest {

    private static final double LAT = 52.52, LON = 13.40;

    private Context context;
    private BackendServer server;
    private SharedPreferences main;
    private final long now = System.currentTimeMillis();

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // The permission is granted first so the alarm path is allowed to post notifications.
        shadowOf((Application) context).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        server = TestBackend.start(context);
        server.addRegion(TestBackend.mitte());
        main = LocationUtils.getPreferences(context, null);
        main.edit().putString("latitude_new", String.valueOf(LAT)).putString("longitude_new", String.valueOf(LON))
                .putBoolean("location_main_automatic", false).putString("filter_cb", "51,52")
                .putString("notificationColor", "0xFF00FF00").putString("sound_setting", "").commit();
        // Points are passed as {lon, lat}.
        RegionLoader.downloadRegionsAt(context, new double[] {LON, LAT});
    }

    @After
    public void tearDown() throws Exception {
        TestBackend.stop(context, server);
    }

    @Test
    public void warningForTheRegionOfALocationRaisesOneAlarmWithItsSettings() {
        TestBackend.receive(TestBackend.warning("e1", "false", now));

        List<Notification> shown = shadowOf(notifications()).getAllNotifications();
        assertEquals(1, shown.size());
        // The null location id selects the main location's channel; the colour and title come from
        // its settings and from the region name.
        assertEquals(AppUtils.getNotificationChannelId(context, null, null), shown.get(0).getChannelId());
        assertEquals(0xFF00FF00, shown.get(0).color);
        assertEquals("Mitte", shown.get(0).extras.getString(Notification.EXTRA_TITLE));
        // The raised warning is kept as JSON in "lastAlarm", and "gcm_lastReceived" records that a
        // push came in.
        assertTrue(main.getString("lastAlarm", "").contains("\"eId\":\"e1\""));
        assertTrue(main.contains("gcm_lastReceived"));
    }

    @Test
    public void cancellationStopsTheAlarm() {
        TestBackend.receive(TestBackend.warning("e1", "false", now));
        assertEquals(1, shadowOf(notifications()).size());

        // The second argument "true" marks a cancellation, which removes the alarm even though its
        // eId differs.
        TestBackend.receive(TestBackend.warning("e1c", "true", now));
        assertEquals(0, shadowOf(notifications()).size());
    }

    @Test
    public void warningOutsideTheAllowedHoursIsDeferredAndRaisedLater() throws Exception {
        Calendar cal = Calendar.getInstance();
        // Minute of day, from 0 to 1439. The window starts one hour from now and ends two hours
        // from now, wrapping past midnight through % 1440. At 23:30 (1410) the window is 30 to 90,
        // so now lies outside it.
        int minute = cal.get(Calendar.HOUR_OF_DAY) * 60 + cal.get(Calendar.MINUTE);
        main.edit().putInt("time_pref_from", (minute + 60) % 1440).putInt("time_pref_till", (minute + 120) % 1440).commit();

        Map<String, String> warning = TestBackend.warning("e1", "false", now);
        TestBackend.receive(warning);

        assertEquals(0, shadowOf(notifications()).size());
        List<WorkInfo> deferred = WorkManager.getInstance(context).getWorkInfosByTag(context.getPackageName() + "_fcmAlarm_null").get();
        assertEquals(1, deferred.size());
        // ENQUEUED means the deferred work is waiting and has not run.
        assertEquals(WorkInfo.State.ENQUEUED, deferred.get(0).getState());

        // the allowed hours have come: the deferred message raises the alarm
        main.edit().putInt("time_pref_from", minute).putInt("time_pref_till", (minute + 60) % 1440).commit();
        // The window now starts at this minute, so replaying the stored message through schedule
        // with the same "now" raises the alarm.
        TestBackend.runWorker(context, () -> FcmAlarmService.schedule(context, null, warning, now, false), context.getPackageName() + "_fcmAlarm_null");
        assertEquals(1, shadowOf(notifications()).size());
    }

    @Test
    public void aWarningSeenAlreadyDoesNotAlarmAgain() throws Exception {
        TestBackend.receive(TestBackend.warning("e1", "false", now));
        // With the notification cleared, any notification that shows later comes from a new alarm.
        notifications().cancelAll();

        TestBackend.receive(TestBackend.warning("e1", "false", now));
        assertEquals(0, shadowOf(notifications()).size());
        // Neither a second push nor a replay through the deferral worker alarms for e1 again.
        TestBackend.runWorker(context, () -> FcmAlarmService.schedule(context, null, TestBackend.warning("e1", "false", now), now, false), context.getPackageName() + "_fcmAlarm_null");
        assertEquals(0, shadowOf(notifications()).size());
    }

    @Test
    public void warningWithoutStartIsStoredOnceAndAlarmsOnce() {
        Map<String, String> warning = TestBackend.warning("e1", "false", now);
        // Without validFrom the warning still alarms once; the second delivery neither alarms nor
        // adds a row.
        warning.remove("validFrom");
        TestBackend.receive(warning);
        assertEquals(1, shadowOf(notifications()).size());
        notifications().cancelAll();

        TestBackend.receive(warning);
        assertEquals(0, shadowOf(notifications()).size());
        WarningStore store = new WarningStore(context);
        store.openDatabase();
        assertEquals(1, store.getWarningsByRegion("DE1", now).size());
        store.close();
    }

    @Test
    public void openEndedExtensionOfAStoredWarningAlarms() {
        TestBackend.receive(TestBackend.warning("e1", "false", now));
        notifications().cancelAll();

        Map<String, String> extended = TestBackend.warning("e1", "false", now);
        // validTo and expires of 0 make the known warning open-ended, which counts as a change, so
        // it alarms again.
        extended.put("validTo", "0");
        extended.put("expires", "0");
        TestBackend.receive(extended);
        assertEquals(1, shadowOf(notifications()).size());
    }

    @Test
    public void weekdaysRuleWithAndWithoutTimeWindow() throws Exception {
        int today = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
        // DAY_OF_WEEK runs from Sunday 1 to Saturday 7, so (today + 5) % 7 maps Monday to bit 0
        // and Sunday to bit 6; 127 sets all seven bits.
        int todayBit = 1 << ((today + 5) % 7);

        // no time window, today not allowed: deferred to the next allowed day
        main.edit().putInt("weekdays", 127 & ~todayBit).commit();
        TestBackend.receive(TestBackend.warning("e1", "false", now));
        assertEquals(0, shadowOf(notifications()).size());
        assertEquals(1, WorkManager.getInstance(context).getWorkInfosByTag(context.getPackageName() + "_fcmAlarm_null").get().size());

        // no day allowed, with a time window: never alarms (and returns)
        main.edit().putInt("weekdays", 0).putInt("time_pref_from", 60).putInt("time_pref_till", 120).commit();
        TestBackend.receive(TestBackend.warning("e2", "false", now));
        assertEquals(0, shadowOf(notifications()).size());
        // The count stays at 1: with no allowed day, the push queues no new deferred work.
        assertEquals(1, WorkManager.getInstance(context).getWorkInfosByTag(context.getPackageName() + "_fcmAlarm_null").get().size());
    }

    @Test
    public void initialMessageWithRegionsIsRecordedAsReceived() {
        // An initial message carries the region list and coordinates in place of a warning, and it
        // still records gcm_lastReceived.
        Map<String, String> initial = new HashMap<>();
        initial.put("initial_fcm", "true");
        initial.put("regions", "DE1");
        initial.put("lat", String.valueOf(LAT));
        initial.put("lon", String.valueOf(LON));
        TestBackend.receive(initial);
        assertTrue(main.contains("gcm_lastReceived"));
    }

    private NotificationManager notifications() {
        return context.getSystemService(NotificationManager.class);
    }

}
