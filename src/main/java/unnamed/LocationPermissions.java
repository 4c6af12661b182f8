package unnamed;

import android.Manifest;
import android.content.Context;
import android.os.Build;

import androidx.fragment.app.Fragment;

/**
 * Location permission checks and requests (request code 1122).
 */
public class LocationPermissions {
    public static boolean hasForegroundPermission(Context context) {
        return PermissionUtils.isGranted(context, Manifest.permission.ACCESS_FINE_LOCATION) || PermissionUtils.isGranted(context, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    /** Below API 29 background access comes with foreground access. */
    public static boolean hasBackgroundPermission(Context context) {
        if (Build.VERSION.SDK_INT < 29) {
            return hasForegroundPermission(context);
        }
        return PermissionUtils.isGranted(context, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
    }

    /** From API 30 on background access is asked for alone, after foreground access. */
    public static void requestLocationPermissions(Fragment fragment) {
        Context context = fragment.requireContext();
        if (Build.VERSION.SDK_INT >= 30 && hasForegroundPermission(context)) {
            fragment.requestPermissions(new String[]{Manifest.permission.ACCESS_BACKGROUND_LOCATION}, 1122);
        } else if (Build.VERSION.SDK_INT == 29) {
            fragment.requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION}, 1122);
        } else {
            fragment.requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 1122);
        }
    }

    public static String getBackgroundPermissionLabel(Context context) {
        if (Build.VERSION.SDK_INT >= 30) {
            CharSequence label = context.getPackageManager().getBackgroundPermissionOptionLabel();
            return label == null ? null : label.toString();
        }
        return null;
    }
}
