/*
 * Logs the message with the value appended and an IllegalStateException built from the same text,
 * then returns, so the caller carries on.
 */
package unnamed;

/**
 * Reports an unexpected value without stopping the caller.
 */
public final class Check {
    public static void report(String message, int value) {
        ErrorLogger.log(message + value, new IllegalStateException(message + value));
    }
}
