/*
 * Turns one warning into a notification. The location's settings give the colour, importance,
 * sound and vibration, which first set up the location's notification channel and then the
 * notification itself. A tap opens the main activity on the warning's region and type, and the
 * action button opens the location's warning filter with the notification id. When the sound
 * setting is the text-to-speech choice, no sound is attached. Instead, the shared speaker writes
 * the warning text to a per-location WAV file, and playWhenSpoken polls until the shared player
 * can play it. stop undoes the notification, the speech and the playback.
 */
package de.syrero.unwetter.gm.service;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import de.syrero.unwetter.gm.R;
import de.syrero.unwetter.gm.UnwetterActivity;
import de.syrero.unwetter.gm.config.WarningFilterActivity;

import java.io.File;
import java.util.Locale;
import java.util.Map;

import unnamed.AppUtils;
import unnamed.LocationUtils;
import unnamed.SettingsFragment;
import unnamed.SoundPreferenceDialog;
import unnamed.TtsSpeaker;

/**
 * The alarm of one warning for one location: a notification on the location's channel, in the
 * location's colour, with its sound (or the warning spoken) and its vibration.
 */
public class AlarmService {

    public static final TtsSpeaker speaker = new TtsSpeaker();

    public static MediaPlayer player;

    /**
     * Raises the alarm.
     *
     * @param context the context
     * @param locationId the location, null = main
     * @param prefs the location's settings
     * @param params the warning (the push message's keys)
     * @param test true for the test alarm of the settings
     */
    public static void start(Context context, String locationId, SharedPreferences prefs, Map<String, String> params, boolean test) {
        // A setting of "-1" is treated like a missing one and falls back to opaque red.
        String colorStr = prefs.getString("notificationColor", "0xFFFF0000");
        if (colorStr.equals("-1")) {
            colorStr = "0xFFFF0000";
        }
        // The setting is stored as 0xAARRGGBB, so "0xFFFF0000" becomes "#FFFF0000" for
        // Color.parseColor. A value that is not a colour throws IllegalArgumentException.
        int color = Color.parseColor(colorStr.replace("0x", "#"));
        // Setting 0 gives default importance; any other number gives high importance, which also
        // picks the high priority further down.
        int importance = Integer.parseInt(prefs.getString("notification_setting", "1")) == 0
                ? NotificationManager.IMPORTANCE_DEFAULT : NotificationManager.IMPORTANCE_HIGH;
        String sound = SoundPreferenceDialog.getSoundSetting(context, prefs);
        boolean speak = SettingsFragment.ttsUri.equals(sound);
        // "" is the silent choice
        String soundUri = speak || sound.length() == 0 ? null : SoundPreferenceDialog.resolveFakeUri(context, sound);
        // Example: setting "2" with severity "3" gives three 500 ms pulses; setting "0" gives
        // null, which means no vibration.
        long[] vibration = getVibrationPattern(Integer.parseInt(prefs.getString("vibration_setting", "1")), params.get("severity"));

        // The channel is set up before notifying so the notification posts on a channel carrying
        // this sound, colour and vibration. From Android 8 on, the channel's settings rule over
        // the builder's sound and vibration.
        AppUtils.createNotificationChannel(context, null, locationId, LocationUtils.getName(context, locationId),
                context.getString(R.string.alarm_channel_description), importance, true, color, soundUri,
                vibration, null, null, false);

        String title = params.get("regionName") != null ? params.get("regionName") : LocationUtils.getName(context, locationId);
        Intent intent = new Intent(context, UnwetterActivity.class);
        // The action makes each location and region's intent distinct. PendingIntent matching
        // ignores extras, so without the action FLAG_UPDATE_CURRENT would overwrite the extras of
        // another alarm's pending tap.
        intent.setAction("alarm_" + locationId + "_" + params.get("regionId"));
        intent.putExtra("locationId", locationId);
        intent.putExtra("regionId", params.get("regionId"));
        intent.putExtra("warningTypeId", params.get("warningTypeId"));
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        // Computed before the filter intent, which carries it so the filter screen can cancel this
        // notification.
        int notificationId = getNotificationId(locationId, params.get("warningTypeId"), params.get("severity"), params.get("geoType"));
        // the filter action: WarningFilterActivity of the location, which stops this alarm
        Intent filterIntent = new Intent(context, WarningFilterActivity.class);
        filterIntent.setAction("filter_" + locationId);
        filterIntent.putExtra("locationId", locationId);
        filterIntent.putExtra("notification", true);
        filterIntent.putExtra("notification_id", notificationId);
        // Request code notificationId keeps one filter PendingIntent per warning, because the
        // action alone only differs per location.
        PendingIntent filterPendingIntent = PendingIntent.getActivity(context, notificationId, filterIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context,
                AppUtils.getNotificationChannelId(context, null, locationId))
                .setSmallIcon(R.drawable.ic_widget_notification)
                .setContentTitle(test ? context.getString(R.string.alarm_test_title, title) : title)
                .setContentText(params.get("text"))
                .setStyle(new NotificationCompat.BigTextStyle().bigText(params.get("text")))
                .setColor(color)
                .setLights(color, 1000, 1000)
                .setVibrate(vibration)
                .setCategory(NotificationCompat.CATEGORY_ALARM)
                .setPriority(importance == NotificationManager.IMPORTANCE_HIGH ? NotificationCompat.PRIORITY_HIGH : NotificationCompat.PRIORITY_DEFAULT)
                .setContentIntent(contentIntent)
                .addAction(R.drawable.ic_action_alarm_more, context.getString(R.string.configurechecks), filterPendingIntent)
                .setAutoCancel(true);
        // soundUri is null both for speech and for "" (silent), so those alarms play no
        // notification sound.
        if (soundUri != null) {
            builder.setSound(Uri.parse(soundUri));
        }

        NotificationManagerCompat.from(context).notify(notificationId, builder.build());

        if (speak) {
            String lang = params.get("lang") != null ? params.get("lang") : Locale.getDefault().getLanguage();
            // One file per location, "tts_main.wav" for the main one, so a new alarm at the same
            // location overwrites the earlier speech.
            File file = new File(context.getFilesDir(), "tts_" + (locationId == null ? "main" : locationId) + ".wav");
            speaker.speak(context, createTtsString(context, params), file, "alarm_" + locationId, lang);
            // The application context is passed because the poll outlives this call.
            playWhenSpoken(context.getApplicationContext(), file, 0);
        }
    }

    /** Plays the spoken file once the speaker has written it (polled, up to 30 s). */
    private static void playWhenSpoken(final Context context, final File file, final int attempt) {
        // Checks every 500 ms on the main thread. attempt runs from 0 to 60, so after 61 checks,
        // about 30 s, it gives up without playing. If speaking finished but failed, nothing plays
        // either.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!speaker.isDone()) {
                    if (attempt < 60) {
                        playWhenSpoken(context, file, attempt + 1);
                    }
                    return;
                }
                if (speaker.isSucceeded()) {
                    // Releases a player still holding an earlier alarm's speech before the shared
                    // field is replaced.
                    stopPlayer();
                    player = MediaPlayer.create(context, Uri.fromFile(file));
                    // MediaPlayer.create returns null when the file cannot be opened or played.
                    if (player != null) {
                        player.start();
                    }
                }
            }
        }, 500);
    }

    private static void stopPlayer() {
        if (player != null) {
            // Nulling the field after release makes repeated stop calls do nothing.
            player.release();
            player = null;
        }
    }

    /**
     * Removes an alarm's notification and stops its speech.
     *
     * @param context the context
     * @param notificationId the id from getNotificationId
     */
    public static void stop(Context context, int notificationId) {
        // The speaker and player are shared, so any stop call ends whatever speech is running,
        // even speech from another alarm.
        NotificationManagerCompat.from(context).cancel(notificationId);
        speaker.stop();
        stopPlayer();
    }

    /**
     * The notification id of a warning at a location: the same warning type, severity and area
     * share one notification.
     */
    public static int getNotificationId(String locationId, String warningTypeId, String severity, String geoType) {
        // Null parts appear as "null" in the joined string, so a warning without geoType still
        // gets a fixed id. A new alarm with the same four values replaces the earlier
        // notification.
        return (locationId + "_" + warningTypeId + "_" + severity + "_" + geoType).hashCode();
    }

    /**
     * The vibration pattern of a vibration setting (0 none, 1 short ... 4 long): pulses of
     * 250 ms times the setting, one more for a severity of 3 or more.
     *
     * @param vibrationIndex the setting
     * @param key the warning's severity, may be null
     * @return the pattern, null = no vibration
     */
    public static long[] getVibrationPattern(int vibrationIndex, String key) {
        if (vibrationIndex <= 0) {
            return null;
        }
        // Two pulses normally. A severity that is not a number also keeps two.
        int pulses = 2;
        try {
            if (key != null && Integer.parseInt(key) >= 3) {
                pulses = 3;
            }
        } catch (NumberFormatException e) {
            // unknown severity: the normal count
        }
        // The pattern is pairs of wait and buzz, and the first wait is 0 so the vibration starts
        // at once. Setting 2 with severity "1" gives [0, 500, 250, 500].
        long[] pattern = new long[pulses * 2];
        for (int i = 0; i < pulses; i++) {
            pattern[2 * i] = i == 0 ? 0 : 250;
            pattern[2 * i + 1] = 250L * vibrationIndex;
        }
        return pattern;
    }

    /**
     * The text spoken for a warning: the region, then the warning text.
     */
    public static String createTtsString(Context context, Map<String, String> params) {
        StringBuilder sb = new StringBuilder();
        if (params.get("regionName") != null) {
            sb.append(params.get("regionName")).append(". ");
        }
        if (params.get("text") != null) {
            sb.append(params.get("text"));
        }
        // Trim drops the trailing space when there is no text, so the result is just "Name.". With
        // both fields absent the result is "".
        return sb.toString().trim();
    }
}
