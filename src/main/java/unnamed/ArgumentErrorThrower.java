/*
 * Always throws IllegalArgumentException whose message is message, then value, then code cast to a
 * single char.
 */
package unnamed;

public final class ArgumentErrorThrower {
  public static void throwArgumentError(String message, Object value, int code) {
    String fullMessage = new StringBuilder(message)
            .append(value)
            .append((char) code)
            .toString();
    throw new IllegalArgumentException(fullMessage);
  }
}
