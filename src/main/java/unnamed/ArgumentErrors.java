/*
 * Static helpers that never return normally: each joins its arguments in order with a
 * StringBuilder and throws the result as an IllegalArgumentException message.
 */
package unnamed;

public final class ArgumentErrors {
  /**
   * The arguments are joined with no separators. Null Objects append as the text null, but a null
   * prefix makes the StringBuilder constructor throw NullPointerException instead.
   */
  public static void throwFormattedIllegalArgument(
      String prefix, Object expected, Object actual, Object actualExpr, Object messageSuffix) {
        throw new IllegalArgumentException(
            new StringBuilder(prefix)
                .append(expected)
                .append(actual)
                .append(actualExpr)
                .append(messageSuffix).toString());
  }

  /**
   * The float is appended in Java's decimal form, so s "x=", n 2.5f and o "!" give "x=2.5!".
   */
  public static void throwIllegalArgument(String s, float n, Object o) {
    throw new IllegalArgumentException(new StringBuilder(s).append(n).append(o).toString());
  }

  /**
   * Throws IllegalArgumentException with message: prefix + first + second + third + ch.
   */
  public static void failWith(String prefix, Object first, Object second, Object third, int ch) {
    throw new IllegalArgumentException(new StringBuilder(prefix)
        .append(first)
        .append(second)
        .append(third)
        .append((char) ch)
        .toString());
  }

  public static void throwIllegalArgument(final String message1, final Object message2, final Object message3) {
    StringBuilder builder = new StringBuilder(message1);
    throw new IllegalArgumentException(builder.append(message2).append(message3).toString());
  }
}
