/*
 * Always throws IllegalArgumentException naming both indices, whatever values are passed.
 */
package unnamed;

public final class IndexChecks {
    public static void checkFromToIndex(long from, long to) {
        throw new IllegalArgumentException("fromIndex=" + from + " toIndex=" + to);
    }
}
