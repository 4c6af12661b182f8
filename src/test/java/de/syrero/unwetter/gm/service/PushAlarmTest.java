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

import com.google.firebase.messaging.RemoteMessage;

import de.syrero.unwetter.gm.TestBackend;
import de.syrero.unwetter.server.BackendServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import unnamed.AppUtils;
import unnamed.LocationUtils;
import unnamed.RegionLoader;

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
        shadowOf((Application) context).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        server = TestBackend.start(context);
        server.addRegion(TestBackend.mitte());
        main = LocationUtils.getPreferences(context, null);
        main.edit().putString("latitude_new", String.valueOf(LAT)).putString("longitude_new", String.valueOf(LON))
                .putBoolean("location_main_automatic", false).putString("filter_cb", "51,52")
                .putString("notificationColor", "0xFF00FF00").putString("sound_setting", "").commit();
        RegionLoader.downloadRegionsAt(context, new double[] {LON, LAT});
    }

    @After
    public void tearDown() throws Exception {
        TestBackend.stop(context, server);
    }

    @Test
    public void warningForTheRegionOfALocationRaisesOneAlarmWithItsSettings() {
        receive(warning("e1", "false"));

        List<Notification> shown = shadowOf(notifications()).getAllNotifications();
        assertEquals(1, shown.size());
        assertEquals(AppUtils.getNotificationChannelId(context, null, null), shown.get(0).getChannelId());
        assertEquals(0xFF00FF00, shown.get(0).color);
        assertEquals("Mitte", shown.get(0).extras.getString(Notification.EXTRA_TITLE));
        assertTrue(main.getString("lastAlarm", "").contains("\"eId\":\"e1\""));
        assertTrue(main.contains("gcm_lastReceived"));
    }

    @Test
    public void cancellationStopsTheAlarm() {
        receive(warning("e1", "false"));
        assertEquals(1, shadowOf(notifications()).size());

        receive(warning("e1c", "true"));
        assertEquals(0, shadowOf(notifications()).size());
    }

    @Test
    public void warningOutsideTheAllowedHoursIsDeferredAndRaisedLater() throws Exception {
        Calendar cal = Calendar.getInstance();
        int minute = cal.get(Calendar.HOUR_OF_DAY) * 60 + cal.get(Calendar.MINUTE);
        main.edit().putInt("time_pref_from", (minute + 60) % 1440).putInt("time_pref_till", (minute + 120) % 1440).commit();

        Map<String, String> warning = warning("e1", "false");
        receive(warning);

        assertEquals(0, shadowOf(notifications()).size());
        List<WorkInfo> deferred = WorkManager.getInstance(context).getWorkInfosByTag(context.getPackageName() + "_fcmAlarm_null").get();
        assertEquals(1, deferred.size());
        assertEquals(WorkInfo.State.ENQUEUED, deferred.get(0).getState());

        // the allowed hours have come: the deferred message raises the alarm
        main.edit().putInt("time_pref_from", minute).putInt("time_pref_till", (minute + 60) % 1440).commit();
        runWorker(() -> FcmAlarmService.schedule(context, null, warning, now, false), context.getPackageName() + "_fcmAlarm_null");
        assertEquals(1, shadowOf(notifications()).size());
    }

    @Test
    public void aWarningSeenAlreadyDoesNotAlarmAgain() throws Exception {
        receive(warning("e1", "false"));
        notifications().cancelAll();

        receive(warning("e1", "false"));
        assertEquals(0, shadowOf(notifications()).size());
        runWorker(() -> FcmAlarmService.schedule(context, null, warning("e1", "false"), now, false), context.getPackageName() + "_fcmAlarm_null");
        assertEquals(0, shadowOf(notifications()).size());
    }

    @Test
    public void weekdaysRuleWithAndWithoutTimeWindow() throws Exception {
        int today = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
        int todayBit = 1 << ((today + 5) % 7);

        // no time window, today not allowed: deferred to the next allowed day
        main.edit().putInt("weekdays", 127 & ~todayBit).commit();
        receive(warning("e1", "false"));
        assertEquals(0, shadowOf(notifications()).size());
        assertEquals(1, WorkManager.getInstance(context).getWorkInfosByTag(context.getPackageName() + "_fcmAlarm_null").get().size());

        // no day allowed, with a time window: never alarms (and returns)
        main.edit().putInt("weekdays", 0).putInt("time_pref_from", 60).putInt("time_pref_till", 120).commit();
        receive(warning("e2", "false"));
        assertEquals(0, shadowOf(notifications()).size());
        assertEquals(1, WorkManager.getInstance(context).getWorkInfosByTag(context.getPackageName() + "_fcmAlarm_null").get().size());
    }

    @Test
    public void initialMessageWithRegionsIsRecordedAsReceived() {
        Map<String, String> initial = new HashMap<>();
        initial.put("initial_fcm", "true");
        initial.put("regions", "DE1");
        initial.put("lat", String.valueOf(LAT));
        initial.put("lon", String.valueOf(LON));
        receive(initial);
        assertTrue(main.contains("gcm_lastReceived"));
    }

    private Map<String, String> warning(String eId, String cancellation) {
        Map<String, String> data = new HashMap<>();
        data.put("regionId", "DE1");
        data.put("regionName", "DE1");
        data.put("eId", eId);
        data.put("cancellation", cancellation);
        data.put("published", String.valueOf(now - 60000L));
        data.put("validFrom", String.valueOf(now - 60000L));
        data.put("validTo", String.valueOf(now + 3 * 86400000L));
        data.put("expires", String.valueOf(now + 3 * 86400000L));
        data.put("text", "Sturmböen");
        data.put("severity", "4");
        data.put("warningTypeId", "51");
        data.put("certainty", "2");
        data.put("geoType", "1");
        data.put("lang", "de");
        data.put("warningSource", "dwd");
        return data;
    }

    private void receive(Map<String, String> data) {
        GcmIntentService service = Robolectric.setupService(GcmIntentService.class);
        service.onMessageReceived(new RemoteMessage.Builder("0@fcm.googleapis.com").setData(data).build());
        ShadowLooper.idleMainLooper();
    }

    private NotificationManager notifications() {
        return context.getSystemService(NotificationManager.class);
    }

    private void runWorker(Runnable enqueue, String tag) throws Exception {
        int before = finished(tag);
        enqueue.run();
        for (int i = 0; i < 400 && finished(tag) == before; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(25);
        }
        ShadowLooper.idleMainLooper();
        assertTrue("work did not finish: " + tag, finished(tag) > before);
    }

    private int finished(String tag) throws Exception {
        int n = 0;
        for (WorkInfo info : WorkManager.getInstance(context).getWorkInfosByTag(tag).get()) {
            n += info.getState().isFinished() ? 1 : 0;
        }
        return n;
    }
}
