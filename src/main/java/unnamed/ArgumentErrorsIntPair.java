package unnamed;

/**
 * Helper for throwing an {@link IllegalArgumentException} with a message built from several parts.
 */
public final class ArgumentErrorsIntPair {

    /**
     * Throws an {@link IllegalArgumentException} whose message is the given parts appended in order.
     *
     * @param message1 First object
     * @param mvalue1  First integer
     * @param message2 Second object
     * @param mvalue2  Second integer
     */
    public static void throwIllegalArgument(final String message1,
                                                           final int mvalue1,
                                                           final Object message2,
                                                           final int mvalue2) {
        // Always throws. For example, ("index ", 5, " > ", 3) gives the message "index 5 > 3".
        // message1 must not be null.
        StringBuilder builder = new StringBuilder(message1);
        throw new IllegalArgumentException(builder.append(mvalue1).append(message2).append(mvalue2).toString());

    }
}
