package unnamed;

public final class IndexFailureWithValues {

    /**
     * Always throws; lastIndex, max and a2 are appended with no separators.
     */
    public static void throwIndexOutOfBounds(int capacity, Object lastIndex, int max, Object a2) {
        // the first argument only sizes the builder
        throw new IndexOutOfBoundsException(new StringBuilder(capacity).append(lastIndex).append(max).append(a2).toString());
    }
}
