package unnamed;

public final class FormattedThrower2 {

    /**
     * Always throws; the message is String.format of message with args.
     */
    public static void throwFormatted(String message, Object[] args) {
        String format = String.format(message, args);
        throw new IllegalArgumentException(format);
    }
}
