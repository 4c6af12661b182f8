package unnamed;

public final class ArgumentErrors3 {

    /**
     * Throws IllegalArgumentException with message: prefix + first + second + third + ch.
     */
    public static void failWith(String prefix, Object first, Object second, Object third, int ch) {
        // The (char) cast appends ch as one character rather than as decimal digits.
        throw new IllegalArgumentException(new StringBuilder(prefix)
                .append(first)
                .append(second)
                .append(third)
                .append((char) ch)
                .toString());
    }
}
