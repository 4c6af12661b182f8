/*
 * Links home-screen widgets to per-location preferences and background work. When a widget is
 * deleted, its id is removed from the "widgets" string set of its location's preferences and
 * background checks are rescheduled. Option changes and updates restart the widget service. Boot
 * and package-replacement broadcasts restart widgets and location monitoring, with boot work
 * pushed 45 seconds into the future. onUpdate also purges expired warnings from the WarningStore
 * before restarting each widget.
 */
package de.syrero.unwetter.gm.service;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.work.BackoffPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import unnamed.BackgroundCheckScheduler;
import unnamed.AppConstants;
import unnamed.LocationUtils;
import unnamed.WarningStore;

public class UnwetterWidgetProvider extends AppWidgetProvider implements AppConstants {

    /**
     * Resolves the location bound to the widget, unlinks the widget from that location's saved set
     * and reschedules checks for that location.
     */
    public static void removeWidget(Context context, int appWidgetId,
                                   boolean call) {
        String locationId = LocationUtils.getLocationId(context, appWidgetId);
        SharedPreferences prefs = LocationUtils.getPreferences(context, locationId);

        // The set returned by getStringSet is copied before editing, because SharedPreferences
        // forbids changing the returned instance and needs a new set to register the change.
        Set<String> widgets = new HashSet<>(prefs.getStringSet("widgets", Collections.<String>emptySet()));
        // Widget ids are stored as decimal strings, so widget 42 is removed as "42"; an id that is
        // absent leaves the set unchanged.
        widgets.remove("" + appWidgetId);

        SharedPreferences.Editor editor = prefs.edit();

        editor.putStringSet("widgets", widgets);
        editor.apply();
        // When the widget has no bound location id, the location service is rechecked before
        // checks are scheduled.
        if (locationId == null) {
            LocationUtils.checkLocationService(context, "UnwetterWidgetProvider");
        }
        BackgroundCheckScheduler.schedule(context, locationId, "UnwetterWidgetProvider");
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    @Override
    public void onAppWidgetOptionsChanged(Context context,
                                          AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions);
        // Restarts the widget service for the location bound to this widget.
        UnwetterWidgetServiceGingerbread.start(context, LocationUtils.getLocationId(context, appWidgetId), -1L);
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);
        // Each deleted widget is unlinked on its own, so a location shared by several deleted
        // widgets is rescheduled once per widget.
        for (int i = 0; i < appWidgetIds.length; i++) {
            removeWidget(context, appWidgetIds[i], true);
        }
    }

    @Override
    public void onDisabled(Context context) {
        super.onDisabled(context);
    }

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (action != null && action.equals("android.intent.action.BOOT_COMPLETED")) {
            // Widgets and the location check both get a start 45000 ms, or 45 seconds, after the
            // broadcast arrives.
            UnwetterWidgetServiceGingerbread.startAll(context, System.currentTimeMillis() + 45000L);
            LocationUtils.checkLocationService(context, true, "GeofenceReceiver.boot", 45000L);
        } else if (action != null && action.equals("android.intent.action.MY_PACKAGE_REPLACED")) {
            // This action only reaches the app for its own update and carries no data.
            LocationUtils.checkLocationService(context, true, "GeofenceReceiver.replaced");
            // Every stored location restarts its widget service immediately and has a background
            // check scheduled.
            for (String locationId : LocationUtils.getLocationIds(context)) {
                UnwetterWidgetServiceGingerbread.start(context, locationId, System.currentTimeMillis());
                BackgroundCheckScheduler.scheduleCheck(context, locationId, true, "GeofenceReceiver.replaced");
            }
        } else {
            // Other actions go to AppWidgetProvider's dispatch, which delivers the update, delete
            // and option-change callbacks.
            super.onReceive(context, intent);
        }
    }

    @SuppressLint("NewApi")
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager,
                         int[] appWidgetIds) {
        // Cancelling by tag before enqueueing leaves a single pending request delayed by 365 days,
        // replaced on every update.
        String unwetterDeWidgetWorkTag = context.getPackageName() + "_fake";
        WorkManager.getInstance(context).cancelAllWorkByTag(unwetterDeWidgetWorkTag);
        OneTimeWorkRequest fakeWorkRequest =
                new OneTimeWorkRequest.Builder(UnwetterWidgetServiceGingerbread.MyWorker.class).setBackoffCriteria(
                        BackoffPolicy.EXPONENTIAL, 150L, TimeUnit.SECONDS).setInitialDelay(365L,
                        TimeUnit.DAYS).addTag(unwetterDeWidgetWorkTag).build();
        WorkManager.getInstance(context).enqueue(fakeWorkRequest);

        WarningStore warningStore = new WarningStore(context);
        // Failures while opening the store or deleting are only logged, so the widget restarts
        // below still run.
        try {
            warningStore.openDatabase();
            warningStore.deleteExpired(new Date());
        } catch (Exception ex) {
            Log.e("Unwetter", "Exception occured when calling warningDAO!", ex);
        } finally {
            // The store is closed whether or not the delete threw, unless it already reports
            // itself closed.
            if (!warningStore.isClosed()) {
                warningStore.close();
            }
        }

        for (int i = 0; i < appWidgetIds.length; i++) {
            // Each widget is restarted by its widget id, with -1 and -1L passed as the remaining
            // arguments.
            UnwetterWidgetServiceGingerbread.start(context, appWidgetIds[i], -1, -1L);
        }
    }
}
