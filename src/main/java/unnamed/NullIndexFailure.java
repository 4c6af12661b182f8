/*
 * Throws NullPointerException reading "at index " plus the index, for example "at index 3".
 */
package unnamed;

public final class NullIndexFailure {

    public static void throwNullAtIndex(int index) {
        throw new NullPointerException("at index " + index);
    }
}
