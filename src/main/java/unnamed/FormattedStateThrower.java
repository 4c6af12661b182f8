/*
 * Appends left, separator and right to the caller's builder, then throws IllegalStateException
 * with the whole text; the builder stays changed.
 */
package unnamed;

public final class FormattedStateThrower {
  public static void throwFormatted(StringBuilder message, Object left, Object separator, Object right) {
    message.append(left).append(separator).append(right);
    throw new IllegalStateException(message.toString());
  }
}
