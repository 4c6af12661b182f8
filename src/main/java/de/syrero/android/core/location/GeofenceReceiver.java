package de.syrero.android.core.location;

import android.app.Service;
import android.content.Intent;
import android.location.Location;
import android.os.IBinder;

import com.google.android.gms.location.LocationResult;

import unnamed.BackgroundCheckScheduler;
import unnamed.LocationUtils;

/**
 * Receives the location updates that CheckLocationService registers (a service PendingIntent, the one
 * AppUpdater removes), stores each fix as the main location's position and has that location checked.
 */
public class GeofenceReceiver extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (LocationResult.hasResult(intent)) {
            LocationResult result = LocationResult.extractResult(intent);

            if (result.getLastLocation() != null
                    && LocationUtils.getPreferences(this, null).getBoolean("location_main_automatic", true)) {
                double[] before = LocationUtils.getLastLocation(this, null);
                Location fix = result.getLastLocation();
                LocationUtils.storeLastLocation(this, fix);
                // A move past the updates' minimum distance has the main location checked at once. The
                // check registers the updates anew, which may hand back the same fix: that starts none.
                float[] moved = {Float.MAX_VALUE};
                if (LocationUtils.isValidLocation(before)) {
                    Location.distanceBetween(before[1], before[0], fix.getLatitude(), fix.getLongitude(), moved);
                }
                if (moved[0] >= 1000F) {
                    BackgroundCheckScheduler.checkNow(this, null, false, "GeofenceReceiver");
                }
            }
        }

        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
