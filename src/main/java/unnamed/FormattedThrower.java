/*
 * Throws IllegalArgumentException with a message built from parts or from a format string.
 */
package unnamed;

public final class FormattedThrower {
    public static void throwWithDetails(int code, Object prefix, Object name, Object suffix, Object extra) {
        // code only sets the builder's initial capacity and never appears in the message.
        String msg = new StringBuilder(code).append(prefix).append(name).append(suffix).append(extra).toString();
        throw new IllegalArgumentException(msg);
    }

    public static void throwFormatted(String message, Object[] args) {
        throw new IllegalArgumentException(String.format(message, args));
    }
}
