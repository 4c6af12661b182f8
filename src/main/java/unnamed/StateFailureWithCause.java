/*
 * Throws IllegalStateException whose message is message plus the int, with cause attached.
 * Severity uses it when a header drawable lookup fails.
 */
package unnamed;

public final class StateFailureWithCause {

    public static void throwIllegalStateWithCause(String message, int data, Throwable cause) {
        throw new IllegalStateException(new StringBuilder(message).append(data).toString(), cause);
    }
}
