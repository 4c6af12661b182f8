/*
 * Wraps any throwable in an IllegalStateException and throws it unchecked.
 */
package unnamed;

public final class ExceptionUtils {
  public static void rethrowUnchecked(Throwable t) {
    throw new IllegalStateException(t);
  }
}
