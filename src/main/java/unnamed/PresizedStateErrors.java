/*
 * Throws an IllegalStateException whose message joins three objects; callers still need their own
 * return or throw after the call.
 */
package unnamed;

/**
 * Helper for throwing an {@link IllegalStateException} with a message built from several objects.
 */
public final class PresizedStateErrors {

    /**
     * Throws an {@link IllegalStateException} whose message is the given objects appended in order.
     *
     * @param capacity Initial capacity of the string builder
     * @param message1 First object
     * @param message2 Second object
     * @param message3 Third object
     */
    public static void throwIllegalState(final int capacity,
                                                        final Object message1,
                                                        final Object message2,
                                                        final Object message3) {
        // capacity only sizes the builder and does not change the message. Null objects appear as
        // "null". The method never returns normally.
        StringBuilder builder = new StringBuilder(capacity);
        // A negative capacity makes the StringBuilder constructor throw
        // NegativeArraySizeException, so the intended exception is never reached.
        throw new IllegalStateException(builder.append(message1).append(message2).append(message3).toString());
    }
}
