/*
 * Drives AlarmService directly with a fixed warning map and location preferences, then checks the
 * notification, its channel, the spoken sound and the vibration. warning() gives the message
 * fields the service reads. location() writes one location's name, colour and notification,
 * vibration and sound settings, and returns those preferences for start. The last argument of
 * start is false in every test. Notifications, channels, text to speech and media playback are
 * observed through Robolectric shadows, so the tests fire the speech engine's callbacks and run
 * the main looper by hand.
 */
package de.syrero.unwetter.gm.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.speech.tts.TextToSpeech;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import de.syrero.unwetter.gm.config.WarningFilterActivity;
import unnamed.AppUtils;
import unnamed.LocationUtils;

@RunWith(RobolectricTestRunner.class)
public class AlarmServiceTest {

    private Application app;
    private NotificationManager manager;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        manager = app.getSystemService(NotificationManager.class);
    }

    /**
     * The warningTypeId "3_1_1", severity "3" and geoType "1" come back in the getNotificationId
     * and getVibrationPattern calls below, so a change here must be made there too.
     */
    private static Map<String, String> warning() {
        Map<String, String> params = new HashMap<>();
        params.put("regionId", "105");
        params.put("regionName", "Kreis Nord");
        params.put("warningTypeId", "3_1_1");
        params.put("severity", "3");
        params.put("geoType", "1");
        params.put("text", "Heavy thunderstorms with hail.");
        return params;
    }

    private SharedPreferences location(String id, String sound) {
        SharedPreferences prefs = LocationUtils.getPreferences(app, id);
        // The colour is stored as a hex string; the notification must carry it parsed to the int
        // 0xFF00AA00.
        prefs.edit().putString("name", "Garden").putString("notificationColor", "0xFF00AA00")
                .putString("notification_setting", "1").putString("vibration_setting", "2")
                .putString("sound_setting", sound).commit();
        return prefs;
    }

    @Test
    public void alarmShowsOneNotificationWithTheLocationsSettingsAndStopCancelsIt() {
        Map<String, String> params = warning();
        // One call posts exactly one notification, on a channel made for location "7".
        AlarmService.start(app, "7", location("7", "http://unwetter.internal.1"), params, false);

        assertEquals(1, shadowOf(manager).getAllNotifications().size());
        Notification n = shadowOf(manager).getAllNotifications().get(0);
        String channelId = AppUtils.getNotificationChannelId(app, null, "7");
        assertEquals(channelId, n.getChannelId());
        assertEquals(0xFF00AA00, n.color);
        assertEquals("Kreis Nord", n.extras.getString(Notification.EXTRA_TITLE));

        NotificationChannel channel = manager.getNotificationChannel(channelId);
        assertEquals("Garden", channel.getName().toString());
        assertEquals(NotificationManager.IMPORTANCE_HIGH, channel.getImportance());
        // The sound setting resolves to a raw resource of this app, given as an android.resource
        // URI.
        assertEquals(Uri.parse("android.resource://" + app.getPackageName() + "/2131820548"), channel.getSound());
        // The channel's pattern must equal what getVibrationPattern builds for vibration setting 2
        // at this warning's severity.
        assertArrayEquals(AlarmService.getVibrationPattern(2, "3"), channel.getVibrationPattern());
        assertTrue(channel.shouldVibrate());

        // The notification id is rebuilt from location id, warning type, severity and geoType;
        // stop with that id cancels the alarm.
        AlarmService.stop(app, AlarmService.getNotificationId("7", "3_1_1", "3", "1"));
        assertEquals(0, shadowOf(manager).getAllNotifications().size());
    }

    @Test
    public void filterActionOpensTheLocationsFilterAndStopsTheAlarm() {
        AlarmService.start(app, "7", location("7", "http://unwetter.internal.1"), warning(), false);
        Notification n = shadowOf(manager).getAllNotifications().get(0);

        // The first notification action's PendingIntent holds the intent that opens the filter
        // screen.
        Intent intent = shadowOf(n.actions[0].actionIntent).getSavedIntent();
        // Pausing the activity after setup must both cancel the notification and save the filter.
        Robolectric.buildActivity(WarningFilterActivity.class, intent).setup().pause();
        assertEquals(0, shadowOf(manager).getAllNotifications().size());
        // the filter shown and saved is the alarm location's
        assertTrue(LocationUtils.getPreferences(app, "7").contains("filter_cb"));
    }

    @Test
    public void spokenSoundSynthesizesTheWarningAndPlaysIt() {
        Map<String, String> params = warning();
        params.put("lang", "en");
        // A null location id means the main location.
        AlarmService.start(app, null, location(null, "http://unwetter.tts.speech.uri"), params, false);

        NotificationChannel channel = manager.getNotificationChannel(AppUtils.getNotificationChannelId(app, null, null));
        // With speech as the sound, the channel carries no sound of its own; the audio comes from
        // the synthesized file.
        assertNull(channel.getSound());
        assertEquals(1, shadowOf(manager).getAllNotifications().size());

        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // Synthesis starts only after the engine reports SUCCESS from init, and idling the main
        // looper runs the queued work. The spoken text is the region name and the warning text
        // joined by ". ".
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Kreis Nord. Heavy thunderstorms with hail.", shadowOf(tts).getLastSynthesizeToFileText());

        File file = shadowOf(tts).getLastSynthesizeToFile();
        // The shadow player is given media info for the written file, 1000 ms long, so it can
        // prepare and play that file.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.fromFile(file)), new ShadowMediaPlayer.MediaInfo(1000, 0));
        // Completion of utterance "alarm_null", the id for the null location, hands the file to
        // the player; one second of looper time lets playback start.
        shadowOf(tts).getUtteranceProgressListener().onDone("alarm_null");
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        MediaPlayer player = AlarmService.player;
        assertTrue(player != null && player.isPlaying());
        // stop releases the player and clears the static AlarmService.player.
        AlarmService.stop(app, AlarmService.getNotificationId(null, "3_1_1", "3", "1"));
        assertNull(AlarmService.player);
    }

    @Test
    public void aSecondSpokenAlarmShutsTheFirstEngineDown() {
        AlarmService.start(app, null, location(null, "http://unwetter.tts.speech.uri"), warning(), false);
        TextToSpeech first = ShadowTextToSpeech.getLastTextToSpeechInstance();

        // the first warning is still being synthesized when the next one is spoken
        AlarmService.start(app, "7", location("7", "http://unwetter.tts.speech.uri"), warning(), false);
        // The second spoken alarm shuts down the first alarm's engine, and only the new engine
        // stays live.
        assertTrue(shadowOf(first).isShutdown());
        assertFalse(shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).isShutdown());
    }

    @Test
    public void vibrationFollowsTheSettingAndSeverity() {
        // Setting 0 gives no pattern. Setting 1 at severity "1" gives two 250 ms pulses after no
        // delay. Setting 2 at severity "3" gives three 500 ms pulses with 250 ms gaps. Each array
        // alternates off and on times.
        assertNull(AlarmService.getVibrationPattern(0, "3"));
        assertArrayEquals(new long[]{0, 250, 250, 250}, AlarmService.getVibrationPattern(1, "1"));
        assertArrayEquals(new long[]{0, 500, 250, 500, 250, 500}, AlarmService.getVibrationPattern(2, "3"));
    }
}
