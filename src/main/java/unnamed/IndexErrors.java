/*
 * Throws IndexOutOfBoundsException whose message is the prefix followed directly by offset, spec
 * and length, with no separators added.
 */
package unnamed;

public final class IndexErrors {
    public static void throwIndexOutOfBounds(String message, int offset, Object spec, int length) {
        throw new IndexOutOfBoundsException(
                new StringBuilder(message).append(offset).append(spec).append(length).toString());
    }
}
