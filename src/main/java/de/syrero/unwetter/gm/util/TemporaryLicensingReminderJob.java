/*
 * Schedules and shows a one-time notification a day before the temporary full version ends.
 * scheduleReminder reads the end time from the main preferences and enqueues unique work timed one
 * day earlier, replacing any earlier schedule. doWork then checks ReminderPrefs for "full" and
 * posts only when the version is within grace, no reminder is due and none was sent before; it
 * counts the one it posts. Calling scheduleReminder again after the end time changes moves the
 * reminder.
 */
package de.syrero.unwetter.gm.util;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.util.concurrent.TimeUnit;

import de.syrero.unwetter.gm.R;
import de.syrero.unwetter.gm.UnwetterActivity;
import unnamed.LocationUtils;
import unnamed.ReminderPrefs;

/**
 * Reminds one day before the temporary full version (ReminderPrefs "full") ends.
 */
public class TemporaryLicensingReminderJob extends Worker {
    public static final String WORK_NAME = "temporaryLicensingReminder";
    public static final String CHANNEL_ID = "temporaryLicense";
    /**
     * A fixed id, so a second post would replace the first notification instead of adding another.
     */
    public static final int NOTIFICATION_ID = 7007;
    public static final long REMIND_BEFORE = TimeUnit.DAYS.toMillis(1);

    public TemporaryLicensingReminderJob(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    public static void scheduleReminder(Context context) {
        long end = LocationUtils.getPreferences(context, null).getLong("tmplict_full", -1L);
        // -1 (never stored) or 0 means no end time, so nothing is scheduled and any earlier
        // schedule stays in place.
        if (end <= 0L) {
            return;
        }
        // An end 3 days away gives a 2-day delay; an end less than a day away gives 0, so the work
        // runs at once.
        long delay = Math.max(0L, end - REMIND_BEFORE - System.currentTimeMillis());
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(TemporaryLicensingReminderJob.class)
                .setInitialDelay(delay, TimeUnit.MILLISECONDS)
                .build();
        // REPLACE drops any pending reminder under the same name, so only the latest end time
        // counts.
        WorkManager.getInstance(context).enqueueUniqueWork(WORK_NAME, ExistingWorkPolicy.REPLACE, request);
    }

    @NonNull
    @Override
    public Result doWork() {
        Context context = getApplicationContext();
        ReminderPrefs reminder = ReminderPrefs.getInstance(context, "full");
        // Only a temporary version that still runs is reminded of, once.
        if (!reminder.isWithinGrace() || reminder.isReminderDue() || reminder.getReminderCount() > 0) {
            return Result.success();
        }
        // Notification channels exist from API 26 on. Creating the same channel id on each run
        // does not make a second channel.
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationManager manager = context.getSystemService(NotificationManager.class);
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, context.getString(R.string.temporary_license_channel), NotificationManager.IMPORTANCE_DEFAULT));
        }
        Intent intent = new Intent(context, UnwetterActivity.class);
        // Opens the main activity with no extras. FLAG_IMMUTABLE is required for PendingIntents on
        // recent Android.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(context.getString(R.string.temporary_license_ends_title))
                .setContentText(context.getString(R.string.temporary_license_ends_text))
                .setContentIntent(pendingIntent)
                .setAutoCancel(true);
        NotificationManagerCompat.from(context).notify(NOTIFICATION_ID, builder.build());
        // Counted only after posting, so the count check above stops any later run from posting
        // again.
        reminder.incrementReminderCount();
        return Result.success();
    }
}
