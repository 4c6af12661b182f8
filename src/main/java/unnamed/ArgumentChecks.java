/*
 * Holds a single helper that always throws a bare IllegalArgumentException.
 */
package unnamed;

public final class ArgumentChecks {
  public static void throwIllegalArgument() {
    throw new IllegalArgumentException();
  }
}
