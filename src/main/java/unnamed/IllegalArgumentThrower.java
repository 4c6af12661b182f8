/*
 * Both methods always throw IllegalArgumentException with the arguments' string forms joined in
 * order; null prints as "null".
 */
package unnamed;

public final class IllegalArgumentThrower {
  public static void throwIllegalArgument(Object first, Object second) {
    throw new IllegalArgumentException("" + first + second);
  }

  public static void throwWithMessage(Object first, Object second, Object third) {
    throw new IllegalArgumentException("" + first + second + third);
  }
}
