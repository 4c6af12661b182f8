/*
 * Joins the five message parts in order and always throws a RuntimeException with that text and
 * the given cause.
 */
package unnamed;

public final class CauseThrower {
  public static void throwWithCause(String prefix, Object left, Object separator, Object right, Object suffix, Throwable cause) {
    String message = new StringBuilder(prefix).append(left).append(separator).append(right).append(suffix).toString();
    throw new RuntimeException(message, cause);
  }
}
