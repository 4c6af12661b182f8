/*
 * Bridges an asynchronous Play services location Task to a blocking wait. The constructor obtains
 * the fused location client when Google Play is available and may start a request through the
 * abstract onLocationResult. The resulting Task is passed to attachTask, whose cancel, failure and
 * success callbacks set finished or succeeded under lock and wake any waiter. awaitResult blocks
 * on that lock for up to five seconds, then reports whether the attached task succeeded. Failures
 * and cancellations are stored and sent to analytics as geofence_fail events.
 */
package unnamed;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.CancellationToken;
import com.google.android.gms.tasks.OnCanceledListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

public abstract class LocationFetcher implements OnCanceledListener, OnFailureListener, OnSuccessListener {
    public FusedLocationProviderClient locationClient = null;
    public boolean succeeded = false;
    public boolean finished = false;
    /**
     * Monitor shared by the callbacks and awaitResult; succeeded and finished are written while
     * holding it.
     */
    public Object lock = new Object();
    public Task task;
    public String cause = null;
    public Exception error = null;
    public Context context;

    public LocationFetcher(Context context, boolean getCurrentLocation) {
        this.context = context;

        // Without Google Play, locationClient stays null and nothing sets finished, so awaitResult
        // waits the full five seconds.
        if (AppUtils.isGooglePlayAvailable(context)) {

            try {
                locationClient = LocationServices.getFusedLocationProviderClient(context);

                if (getCurrentLocation) {
                    onLocationResult();
                }
            } catch (Throwable t) {
                Log.w("SyreroCore", "ignoring when new GoogleApiClient " + t.getMessage());

                // Marks the fetch finished so a waiter returns at once instead of timing out.
                synchronized (lock) {
                    finished = true;
                    lock.notifyAll();
                }
            }
        }
    }

    public boolean awaitResult() throws InterruptedException {
        boolean success;

        synchronized (lock) {
            if (!succeeded && !finished) {
                // A single timed wait, not a loop: a wakeup or the timeout both fall through to
                // the result check.
                lock.wait(5000);
            }

            // The result comes from the task itself, not from succeeded; with no task attached it
            // is false.
            success = task != null && task.isSuccessful();
        }

        return success;
    }

    public abstract void onLocationResult();

    public void attachTask(Task task) {
        // The task is stored before listeners are added, so awaitResult can read its state once a
        // callback wakes it.
        this.task = task;

        task
                .addOnCanceledListener(this)
                .addOnFailureListener(this)
                .addOnSuccessListener(this);
    }

    @Override
    public void onCanceled() {
        reportFailure("onCanceled");

        synchronized (lock) {
            finished = true;
            lock.notifyAll();
        }
    }

    @Override
    public void onFailure(@NonNull Exception e) {
        recordError(e);

        synchronized (lock) {
            finished = true;
            lock.notifyAll();
        }
    }

    @Override
    public void onSuccess(Object result) {
        // Only sets the flag; the location itself is not kept here and is read from task.
        synchronized (lock) {
            succeeded = true;
            lock.notifyAll();
        }
    }

    public void recordError(Exception e) {
        error = e;

        reportFailure("onFailure " + e.getMessage());
    }

    public void reportFailure(String cause) {
        // The cause is kept and also sent as the cause parameter of the geofence_fail event.
        this.cause = cause;

        Bundle bundle = new Bundle();
        bundle.putString("cause", cause);

        Analytics.getInstance(context).logEvent("geofence_fail", bundle);
    }

    public Task getCurrentLocation(int priority, CancellationToken token) {
        // Requires locationClient, which is set only when Google Play is available.
        return locationClient.getCurrentLocation(priority, token);
    }
}
