/*
 * Always throws a RuntimeException whose message is msg followed by object, and keeps the given
 * cause.
 */
package unnamed;

public final class CausedExceptions {

  public static void throwWithCause(String msg, Object object, Throwable cause)
      throws RuntimeException {
    throw new RuntimeException(new StringBuilder(msg).append(object).toString(), cause);
  }
}
