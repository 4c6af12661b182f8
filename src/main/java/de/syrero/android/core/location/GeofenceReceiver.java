package de.syrero.android.core.location;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.google.android.gms.location.LocationResult;

import de.syrero.unwetter.gm.util.UnwetterCheckBackgroundJobService;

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
                LocationUtils.storeLastLocation(this, result.getLastLocation());
                // the main location is checked at the new position at once, in the background
                WorkManager.getInstance(this).enqueue(new OneTimeWorkRequest.Builder(UnwetterCheckBackgroundJobService.class)
                        .setConstraints(new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                        .setInputData(new Data.Builder().putBoolean("forceServer", false).putString("origin", "GeofenceReceiver").build())
                        .addTag(getPackageName() + "_checkBg_" + null)
                        .build());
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
