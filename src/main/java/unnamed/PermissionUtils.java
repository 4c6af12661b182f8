/*
 * Checks whether a runtime permission is held. It also treats permissions that an older Android
 * grants with the app as held.
 */
package unnamed;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.content.ContextCompat;

/** Runtime permission checks. */
public class PermissionUtils {

    /**
     * Whether the app holds the permission. Permissions that an older Android grants with the app
     * (notifications below 33, background location below 29) count as held.
     */
    public static boolean hasPermission(Context context, String permission) {
        // Below API 33 the notification permission is not asked for at runtime, so it counts as
        // held.
        if (Manifest.permission.POST_NOTIFICATIONS.equals(permission) && Build.VERSION.SDK_INT < 33) {
            return true;
        }
        if (Manifest.permission.ACCESS_BACKGROUND_LOCATION.equals(permission) && Build.VERSION.SDK_INT < 29) {
            // Below API 29 background access follows foreground access. The recursion ends because
            // fine and coarse go straight to checkSelfPermission.
            return hasPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                    || hasPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION);
        }
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }
}
