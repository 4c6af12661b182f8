/*
 * Reports which location permissions are held and asks for the missing ones. The same request code
 * is used whether the request goes through a fragment or an activity. The set of permissions asked
 * for depends on the API level and on what is already granted. After an answer,
 * updatePermissionState queues a forced location check, but only once foreground access is
 * granted.
 */
package unnamed;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;

/** The state of the location permissions and their request (request code 1122). */
public class LocationPermissions {

    /**
     * Shared by both request paths, so a result handler can match either one against this single
     * value.
     */
    public static final int REQUEST_CODE = 1122;

    /**
     * Either fine or coarse access is enough.
     */
    public static boolean hasForegroundPermission(Context context) {
        return PermissionUtils.hasPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                || PermissionUtils.hasPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    /**
     * Below API 29, PermissionUtils counts background access as held whenever foreground access is
     * held.
     */
    public static boolean hasBackgroundPermission(Context context) {
        return hasForegroundPermission(context)
                && PermissionUtils.hasPermission(context, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
    }

    /** The settings label of "allow all the time" (API 30+), else null. */
    public static String getBackgroundPermissionLabel(Context context) {
        if (Build.VERSION.SDK_INT >= 30) {
            CharSequence label = context.getPackageManager().getBackgroundPermissionOptionLabel();
            return label == null ? null : label.toString();
        }
        return null;
    }

    /** Whether Android wants the reason shown before asking again. */
    public static boolean shouldShowRationale(Activity activity) {
        return ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.ACCESS_FINE_LOCATION)
                || ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    /**
     * Asks through the fragment, so the answer reaches it. From API 30 on, background location is
     * asked for on its own once the foreground permission is held.
     */
    public static void requestLocationPermissions(Fragment fragment) {
        fragment.requestPermissions(getMissingPermissions(fragment.requireContext()), REQUEST_CODE);
    }

    public static void requestLocationPermissions(Activity activity) {
        ActivityCompat.requestPermissions(activity, getMissingPermissions(activity), REQUEST_CODE);
    }

    /**
     * With foreground access on API 29 or higher, only background is requested, for example on API
     * 30. On API 29 without foreground access, all three are requested together. Below 29, fine
     * and coarse are always requested, even when they are already held.
     */
    static String[] getMissingPermissions(Context context) {
        if (hasForegroundPermission(context) && Build.VERSION.SDK_INT >= 29) {
            return new String[]{Manifest.permission.ACCESS_BACKGROUND_LOCATION};
        }
        if (Build.VERSION.SDK_INT == 29) {
            return new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.ACCESS_BACKGROUND_LOCATION};
        }
        return new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
    }

    /** After a permission answer: with the permission, the automatic position is fetched at once. */
    public static void updatePermissionState(Context context) {
        // Without foreground access nothing is queued.
        if (hasForegroundPermission(context)) {
            LocationUtils.checkLocationService(context, true, "permission");
        }
    }
}
