/*
 * Throws an IllegalArgumentException with no message and ignores the value.
 */
package unnamed;

public final class ArgumentThrower {
    public static void throwIllegal(Object value) {
        throw new IllegalArgumentException();
    }
}
