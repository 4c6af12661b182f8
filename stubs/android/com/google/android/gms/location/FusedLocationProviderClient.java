// Stand-in for Google Play services' fused location (not served here): the device's position and
// location updates, handed on to android.location.LocationManager (GPS for high accuracy when it is
// on, else the network provider).
package com.google.android.gms.location;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.Context;
import android.location.LocationManager;
import android.os.CancellationSignal;

import com.google.android.gms.tasks.CancellationToken;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.gms.tasks.Tasks;

@SuppressLint("MissingPermission")
public class FusedLocationProviderClient {
    private final LocationManager locationManager;

    FusedLocationProviderClient(Context context) {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    private String provider(int priority) {
        // Picks a single LocationManager provider by priority; the fused client combines GPS,
        // network and other sources itself.
        if (priority == Priority.PRIORITY_HIGH_ACCURACY
                && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            return LocationManager.GPS_PROVIDER;
        }
        if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            return LocationManager.NETWORK_PROVIDER;
        }
        return LocationManager.GPS_PROVIDER;
    }

    public Task<android.location.Location> getCurrentLocation(int priority, CancellationToken token) {
        TaskCompletionSource<android.location.Location> source = token == null
                ? new TaskCompletionSource<>() : new TaskCompletionSource<>(token);
        CancellationSignal signal = new CancellationSignal();
        if (token != null) {
            token.onCanceledRequested(signal::cancel);
        }
        try {
            locationManager.getCurrentLocation(provider(priority), signal, Runnable::run, location -> {
                if (location != null) {
                    source.trySetResult(location);
                } else {
                    // A null fix fails the task here, while the fused client completes it with a
                    // null result.
                    source.trySetException(new IllegalStateException("no location"));
                }
            });
        } catch (RuntimeException e) {
            source.trySetException(e);
        }
        return source.getTask();
    }

    public Task<Void> requestLocationUpdates(LocationRequest request, PendingIntent callbackIntent) {
        try {
            locationManager.requestLocationUpdates(provider(request.priority), request.intervalMillis,
                    request.minDistanceMeters, callbackIntent);
            return Tasks.forResult(null);
        } catch (RuntimeException e) {
            return Tasks.forException(e);
        }
    }

    public Task<Void> removeLocationUpdates(PendingIntent callbackIntent) {
        try {
            locationManager.removeUpdates(callbackIntent);
            return Tasks.forResult(null);
        } catch (RuntimeException e) {
            return Tasks.forException(e);
        }
    }
}
