/*
 * Throws an IndexOutOfBoundsException carrying the given message.
 */
package unnamed;

public final class IndexThrower {
    public static void throwIndex(String msg) {
        throw new IndexOutOfBoundsException(msg);
    }
}
