package de.syrero.android.core.location;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.google.android.gms.location.LocationResult;

import unnamed.LocationUtils;

/**
 * Receives the location updates that CheckLocationService registers (a service PendingIntent, the one
 * AppUpdater removes) and stores each fix as the main location's position.
 */
public class GeofenceReceiver extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (LocationResult.hasResult(intent)) {
            LocationResult result = LocationResult.extractResult(intent);

            if (result.getLastLocation() != null
                    && LocationUtils.getPreferences(this, null).getBoolean("location_main_automatic", true)) {
                LocationUtils.storeLastLocation(this, result.getLastLocation());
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
