/*
 * Throws IllegalArgumentException with the message; fail never returns normally.
 */
package unnamed;

/** Rejects a bad argument. */
public final class ArgumentChecker {

    public static void fail(String message) {
        throw new IllegalArgumentException(message);
    }
}
