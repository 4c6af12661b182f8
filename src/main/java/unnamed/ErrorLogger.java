package unnamed;

import android.util.Log;

/**
 * Logs exceptions the app catches and carries on after.
 */
public class ErrorLogger {
    public static void report(String message, Throwable throwable) {
        Log.w("ErrorLogger", message, throwable);
    }
}
