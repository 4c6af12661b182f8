/*
 * Throws an UnsupportedOperationException carrying the given message.
 */
package unnamed;

public final class UnsupportedThrower {
    public static void throwUnsupported(String msg) {
        throw new UnsupportedOperationException(msg);
    }
}
