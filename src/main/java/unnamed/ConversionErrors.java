/*
 * Throws IllegalArgumentException with the message "<left> to <right> unknown"; it never returns
 * normally.
 */
package unnamed;

public final class ConversionErrors {

    public static void throwUnknownConversion(Object left, Object right) {
        throw new IllegalArgumentException(left + " to " + right + " unknown");
    }
}
