package unnamed;

public final class ArgumentErrors4 {

    /**
     * Always throws. message1 must not be null, because new StringBuilder(null) throws
     * NullPointerException instead.
     */
    public static void throwIllegalArgument(final String message1, final Object message2, final Object message3) {
        StringBuilder builder = new StringBuilder(message1);
        throw new IllegalArgumentException(builder.append(message2).append(message3).toString());
    }
}
