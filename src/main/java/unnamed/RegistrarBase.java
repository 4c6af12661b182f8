/*
 * Runs the shared part of push registration, while subclasses build requests, talk to the server
 * and judge distances through the abstract methods. registerLocation is the entry point: mode 0
 * queues a WorkManager removal, a missing token starts an asynchronous Firebase fetch, and
 * otherwise a position is found, an unchanged registration is skipped and submitRegistration is
 * called. The result is always the number of minutes until the next check. The per-location keys
 * written by onRegistered, onUnregistered and saveVerificationStatus are what the next
 * registerLocation call compares against. currentLocationId is set only while submitRegistration
 * runs, so saveVerificationStatus writes to that location.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.work.BackoffPolicy;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;

import de.syrero.android.core.util.HttpIOException;
import de.syrero.unwetter.gm.service.GcmRemoveJobService;

import java.util.concurrent.TimeUnit;

/**
 * Push registration of the locations with the backend: the flow, while the subclass builds and
 * sends the requests. The push token is kept in the main preferences under getRegIdKey(), the token
 * before it under getPreviousRegIdKey(); each location keeps its registration in its own preferences.
 */
public abstract class RegistrarBase {

    /** Minutes until the next check of a registered location. */
    public static final int CHECK_MINUTES = 6 * 60;

    /** Minutes until a failed registration is tried again. */
    public static final int RETRY_MINUTES = 30;

    /** A move below which a location is not registered again (see calculateNotificationRadius). */
    public static final int RADIUS_MAX = 10;

    /**
     * Always the application context, so a registrar kept around does not hold on to an activity.
     */
    protected final Context context;

    /** The location whose registration is being sent (for saveVerificationStatus). */
    private String currentLocationId;

    public RegistrarBase(Context context) {
        this.context = context.getApplicationContext();
    }

    public abstract boolean allLocationsValid();

    public abstract int calculateNotificationRadius(boolean foreground, int radiusMax, double[] coordsNew, double[] coordsOld, StringBuilder msg);

    public abstract int submitRegistration(String locationId, double longitude, double latitude, StringBuilder params, boolean register) throws HttpIOException;

    public abstract boolean submitDeregistration(String locationId, StringBuilder params);

    public abstract String getRegIdKey();

    public abstract String getPreviousRegIdKey();

    public abstract StringBuilder buildRegistrationRequest(String locationId, String regId, String oldRegId, int mode);

    /** A status the server gave back for a registration it does not hold (-1 = no status yet). */
    public static boolean isFailedStatus(int status) {
        // Only 0 counts as failed, so the default -1 for a location with no stored status does not
        // force a new send.
        return status == 0;
    }

    /** The push token the locations are registered with, null before one was received. */
    public String getRegistrationId() {
        return LocationUtils.getPreferences(context, null).getString(getRegIdKey(), null);
    }

    /** The token the locations were registered with before the current one, or null. */
    public String getPreviousRegistrationId() {
        return LocationUtils.getPreferences(context, null).getString(getPreviousRegIdKey(), null);
    }

    /** Keeps a new push token; the one before it is kept as the previous one. */
    public void setRegistrationId(String regId) {
        // The token is written only when it is new: null or the same token returns early, so
        // repeating the current token never overwrites the previous one. For example, A then B
        // leaves previous A and current B, and a second B keeps previous A.
        SharedPreferences prefs = LocationUtils.getPreferences(context, null);
        String current = prefs.getString(getRegIdKey(), null);
        if (regId == null || regId.equals(current)) {
            return;
        }
        SharedPreferences.Editor editor = prefs.edit();
        if (current != null) {
            editor.putString(getPreviousRegIdKey(), current);
        }
        editor.putString(getRegIdKey(), regId).apply();
    }

    /**
     * Registers the location (mode != 0) or removes its registration (mode 0).
     *
     * @return minutes until the location is checked again, negative for no further check
     */
    public int registerLocation(String locationId, int mode, boolean userCheck, StringBuilder error) {
        // A null locationId selects the main preferences, as elsewhere in this class.
        SharedPreferences prefs = LocationUtils.getPreferences(context, locationId);
        String regId = getRegistrationId();

        if (mode == 0) {
            // a removed or disabled location: its registration is removed in the background
            if (prefs.contains("gcm_registration_request") || !LocationUtils.locationIdExists(context, locationId)) {
                // Removal runs only if the location was registered before or no longer exists;
                // enqueueRemoval also does nothing without a token.
                enqueueRemoval(locationId, regId);
            }
            return -1;
        }

        // Without a token nothing can be sent; the fetch's listener reschedules every location
        // once a token arrives, and the 30-minute retry covers a failed fetch.
        if (regId == null) {
            fetchToken(error);
            return RETRY_MINUTES;
        }

        double[] lonLat = null;
        // Only the main location (null id) with automatic location on, which is the default, tries
        // the last known fix first.
        if (locationId == null && LocationUtils.getPreferences(context, null).getBoolean("location_main_automatic", true)) {
            lonLat = LocationUtils.getLastLocation(context, null);
        }
        if (!LocationUtils.isValidLocation(lonLat)) {
            // Also reached when the last fix is invalid, so every location ends with a queried
            // position or the error below.
            lonLat = LocationUtils.queryCurrentLocation(context, locationId);
        }
        if (!LocationUtils.isValidLocation(lonLat)) {
            error.append("no location\n");
            return RETRY_MINUTES;
        }

        // The request is built with the previous token as well, and its text is the key that
        // decides whether anything changed since the last registration.
        StringBuilder request = buildRegistrationRequest(locationId, regId, getPreviousRegistrationId(), mode);
        String lastRequest = prefs.getString("gcm_registration_request", null);
        // A user-triggered check always sends. Otherwise skipping needs the same request text as
        // last stored and a status other than 0.
        if (!userCheck && request.toString().equals(lastRequest) && !isFailedStatus(prefs.getInt("gcm_registration_status", -1))) {
            // Coordinates are stored as raw double bits; a missing key reads as 0 bits, which is
            // 0.0, so a location with no stored position compares against 0,0.
            double[] lonLatOld = {Double.longBitsToDouble(prefs.getLong("gcm_registration_lon", 0)), Double.longBitsToDouble(prefs.getLong("gcm_registration_lat", 0))};
            boolean samePlace = lonLat[0] == lonLatOld[0] && lonLat[1] == lonLatOld[1];
            // Exact equality catches an unmoved position without calling the subclass; otherwise
            // only a negative radius result skips the send, and the message buffer is discarded.
            if (samePlace || calculateNotificationRadius(false, RADIUS_MAX, lonLat, lonLatOld, new StringBuilder()) < 0) {
                // registered already with this token near this position
                return CHECK_MINUTES;
            }
        }

        // The attempt time is stored before sending, so it is kept even when the send fails.
        prefs.edit().putLong("gcm_registration_health_attempt", System.currentTimeMillis()).apply();
        try {
            // Set just before the send so that saveVerificationStatus, called while
            // submitRegistration runs, writes to this location.
            currentLocationId = locationId;
            int code = submitRegistration(locationId, lonLat[0], lonLat[1], request, true);
            // Any code other than 200 counts as failure, including other 2xx codes such as 204.
            if (code != java.net.HttpURLConnection.HTTP_OK) {
                error.append("registration failed ").append(code).append('\n');
                // The recheck flag stays set until onRegistered removes it.
                prefs.edit().putBoolean("gcm_registration_recheck_pending", true).apply();
                return RETRY_MINUTES;
            }
        } catch (HttpIOException e) {
            Log.w("Unwetter", "registration failed", e);
            error.append(e.getMessage()).append('\n');
            prefs.edit().putBoolean("gcm_registration_recheck_pending", true).apply();
            return RETRY_MINUTES;
        } finally {
            // Reset on every exit, so a later saveVerificationStatus outside a send writes to the
            // main preferences.
            currentLocationId = null;
        }
        return CHECK_MINUTES;
    }

    /** Keeps the status the server gave for the registration being sent. */
    public void saveVerificationStatus(int status) {
        LocationUtils.getPreferences(context, currentLocationId).edit().putInt("gcm_registration_status", status).apply();
    }

    /** Keeps what a location was registered with, so an unchanged one is not sent again. */
    public void onRegistered(String locationId, String request, double longitude, double latitude) {
        // Doubles are stored as long bits because SharedPreferences has no double type; the exact
        // round trip lets the equality test in registerLocation match.
        LocationUtils.getPreferences(context, locationId).edit()
                .putString("gcm_registration_request", request)
                .putLong("gcm_registration_lon", Double.doubleToLongBits(longitude))
                .putLong("gcm_registration_lat", Double.doubleToLongBits(latitude))
                .remove("gcm_registration_recheck_pending")
                .apply();
    }

    /** Forgets the registration of a removed location. */
    public void onUnregistered(String locationId, String request) {
        // The status is removed too, so a later registration of the same id starts at -1 rather
        // than an old 0.
        LocationUtils.getPreferences(context, locationId).edit()
                .remove("gcm_registration_request")
                .remove("gcm_registration_lon")
                .remove("gcm_registration_lat")
                .remove("gcm_registration_status")
                .apply();
    }

    /**
     * Asks Firebase for the push token. When it comes, it is kept and every location is registered
     * with it (as for a new token); until then registering waits.
     */
    private void fetchToken(StringBuilder error) {
        // The note is added at once, because registerLocation returns before the asynchronous
        // result arrives.
        error.append("no push token yet\n");
        try {
            FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
                @Override
                public void onComplete(Task<String> task) {
                    // On failure or a null token nothing is stored, and the next registerLocation
                    // call fetches again.
                    if (!task.isSuccessful() || task.getResult() == null) {
                        Log.w("Unwetter", "no push token", task.getException());
                        return;
                    }
                    // The token is saved before the locations are scheduled, so the checks they
                    // start find it.
                    setRegistrationId(task.getResult());
                    for (String locationId : LocationUtils.getLocationIds(context)) {
                        BackgroundCheckScheduler.schedule(context, locationId, "RegistrarBase.token");
                    }
                }
            });
        } catch (IllegalStateException e) {
            // FirebaseMessaging.getInstance throws IllegalStateException when Firebase is not
            // initialized; this only logs and the retry delay still applies.
            Log.w("Unwetter", "no push token", e);
        }
    }

    private void enqueueRemoval(String locationId, String regId) {
        // Without a token there is nothing to remove on the server.
        if (regId == null) {
            return;
        }
        Data.Builder data = new Data.Builder().putString("regId", regId);
        if (locationId != null) {
            data.putString("locationId", locationId);
        }
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(GcmRemoveJobService.class)
                .setConstraints(new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 150, TimeUnit.SECONDS)
                .setInputData(data.build())
                .addTag(context.getPackageName() + "_remove_" + locationId)
                .build();
        // The work waits for a network and retries with exponential backoff starting at 150
        // seconds.
        WorkManager.getInstance(context).enqueue(request);
    }
}
