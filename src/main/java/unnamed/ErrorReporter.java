/*
 * Holds one shared ErrorReporter in a public, replaceable static field; its log and logError
 * methods accept input but do nothing with it.
 */
package unnamed;

import androidx.annotation.NonNull;

public class ErrorReporter {

    public static ErrorReporter instance = new ErrorReporter();

    public static @NonNull ErrorReporter getInstance() {
        return instance;
    }

    public void log(@NonNull String message) {
    }

    public void logError(@NonNull Throwable t) {
    }

}
