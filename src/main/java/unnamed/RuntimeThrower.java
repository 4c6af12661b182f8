/*
 * Always throws a RuntimeException with the given message and no cause.
 */
package unnamed;

public final class RuntimeThrower {
  public static void throwRuntime(String message) {
    throw new RuntimeException(message);
  }
}
