/*
 * Writes a debug-level line to Logcat under the tag "Unwetter".
 */
package unnamed;

import android.util.Log;

/** Notes an unexpected state in the debug log. */
public final class DebugLog {

    public static void log(String message) {
        Log.d("Unwetter", message);
    }
}
