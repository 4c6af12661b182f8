/*
 * Throws an index error naming the character c and index i that failed.
 */
package unnamed;

public final class WriteChecks {
  public static void throwWriteOutOfBounds(int c, int i) {
    throw new ArrayIndexOutOfBoundsException("Failed writing " + (char) c + " at index " + i);
  }
}
