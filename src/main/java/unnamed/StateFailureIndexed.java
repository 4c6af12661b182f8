/*
 * Throws IllegalStateException whose message is message, the int, init and name joined in that
 * order with no separators.
 */
package unnamed;

public final class StateFailureIndexed {

    public static void throwIllegalState(String message, int data, Object init, Object name) {
        throw new IllegalStateException(new StringBuilder(message).append(data).append(init).append(name).toString());
    }
}
