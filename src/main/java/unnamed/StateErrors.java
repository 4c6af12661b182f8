package unnamed;

public final class StateErrors {
    /**
     * Always throws, with the four parts concatenated without separators.
     */
    public static void throwIllegalState(String message, Object receiver, Object expected, Object selector) {
        throw new IllegalStateException(
                new StringBuilder(message).append(receiver).append(expected).append(selector).toString());
    }
}
