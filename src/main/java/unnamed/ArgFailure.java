/*
 * Always throws IllegalArgumentException whose message joins both arguments' string forms, with
 * null shown as "null".
 */
package unnamed;

public final class ArgFailure {

    public static void throwIllegalArgument(Object init, Object data) {
        throw new IllegalArgumentException("" + init + data);
    }
}
