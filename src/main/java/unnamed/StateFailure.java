/*
 * Throws IllegalStateException whose message is message followed directly by the string form of
 * value.
 */
package unnamed;

public final class StateFailure {

    public static void throwIllegalState(String message, Object value) {
        throw new IllegalStateException(new StringBuilder(message).append(value).toString());
    }
}
