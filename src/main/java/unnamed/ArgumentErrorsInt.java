/*
 * Throws an IllegalArgumentException whose message is message1, mvalue1 and message2 concatenated
 * without separators.
 */
package unnamed;

public final class ArgumentErrorsInt {

    public static void throwIllegalArgument(final String message1, final int mvalue1, final Object message2) {
        StringBuilder builder = new StringBuilder(message1);
        throw new IllegalArgumentException(builder.append(mvalue1).append(message2).toString());
    }
}
