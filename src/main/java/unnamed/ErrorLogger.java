/*
 * Writes the failure to Logcat as a warning under "Unwetter", then passes it to ErrorReporter's
 * shared instance.
 */
package unnamed;

import android.util.Log;

/** Logs a caught failure and hands it to the error reporter. */
public final class ErrorLogger {

    public static void log(String message, Throwable t) {
        Log.w("Unwetter", message, t);
        ErrorReporter.getInstance().logError(t);
    }
}
