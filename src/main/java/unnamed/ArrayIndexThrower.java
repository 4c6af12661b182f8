/*
 * Always throws ArrayIndexOutOfBoundsException, printing value as one char and position as the
 * index.
 */
package unnamed;

public final class ArrayIndexThrower {
  public static void throwWriteError(int value, long position) {
    throw new ArrayIndexOutOfBoundsException("Failed writing " + (char) value + " at index " + position);
  }
}
