package de.syrero.android.core.location;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.Priority;

import java.util.concurrent.atomic.AtomicBoolean;

import unnamed.LocationFetcher;
import unnamed.LocationPermissions;
import unnamed.LocationUtils;

/**
 * The location service check: fetches the device's position for the main location (when it follows
 * the device), stores it, and keeps location updates registered for GeofenceReceiver.
 */
public class CheckLocationService extends Worker {

    public CheckLocationService(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    @NonNull
    @Override
    public Result doWork() {
        fetchLocation(getApplicationContext());
        return Result.success();
    }

    /** Fetches and stores the device's position on the calling thread (up to the timeout); the background check waits for it. */
    @SuppressLint("MissingPermission")
    public static void fetchLocation(final Context context) {
        if (!LocationUtils.getPreferences(context, null).getBoolean("location_main_automatic", true)
                || !LocationPermissions.hasForegroundPermission(context)) {
            return;
        }

        LocationFetcher fetcher = new LocationFetcher(context, true) {
            @Override
            public void onLocationResult() {
                attachTask(getCurrentLocation(Priority.PRIORITY_BALANCED_POWER_ACCURACY, null));

                Intent geofenceIntent = new Intent(context, GeofenceReceiver.class);
                geofenceIntent.setAction("none");
                PendingIntent pendingIntent = PendingIntent.getService(context, 0, geofenceIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT
                                | (Build.VERSION.SDK_INT >= 31 ? PendingIntent.FLAG_MUTABLE : 0));
                locationClient.requestLocationUpdates(new LocationRequest.Builder(
                        Priority.PRIORITY_BALANCED_POWER_ACCURACY, 30 * 60 * 1000L)
                        .setMinUpdateDistanceMeters(1000F).build(), pendingIntent);
            }
        };

        AtomicBoolean terminated = new AtomicBoolean(false);
        new TimeoutInterrupter(Thread.currentThread(), terminated).start();

        try {
            if (fetcher.awaitResult()) {
                LocationUtils.storeLastLocation(context, (Location) fetcher.task.getResult());
            }
        } catch (InterruptedException e) {
            // the fetch took too long; the next check tries again
        } finally {
            terminated.set(true);
        }
    }

    /** Interrupts a waiting thread after a timeout, unless the wait has ended. */
    public static class TimeoutInterrupter extends Thread {
        private static final long TIMEOUT = 10000L;

        private final Thread thread;
        private final AtomicBoolean terminated;

        public TimeoutInterrupter(Thread thread, AtomicBoolean terminated) {
            this.thread = thread;
            this.terminated = terminated;
            setDaemon(true);
        }

        @Override
        public void run() {
            try {
                Thread.sleep(TIMEOUT);
            } catch (InterruptedException e) {
                return;
            }

            if (!terminated.get()) {
                thread.interrupt();
            }
        }
    }
}
