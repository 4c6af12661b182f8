package unnamed;

public final class ArgumentErrors2 {
    /**
     * Always throws. The message is s, n and o with no separators.
     */
    public static void throwIllegalArgument(String s, float n, Object o) {
        throw new IllegalArgumentException(new StringBuilder(s).append(n).append(o).toString());
    }
}
