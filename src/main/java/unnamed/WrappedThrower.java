/*
 * Always throws a RuntimeException carrying the given message and cause.
 */
package unnamed;

public final class WrappedThrower {
  public static void throwWrapped(String message, Throwable cause) {
    throw new RuntimeException(message, cause);
  }
}
