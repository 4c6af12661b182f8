/*
 * Always throws an IllegalArgumentException whose message is msg followed by the string forms of
 * the three objects, joined with no separators.
 */
package unnamed;

public final class IllegalArgumentExceptions {

  public static void throwIllegalArgument(
      String msg, Object obj1, Object obj2, Object obj3) {
    throw new IllegalArgumentException(
        new StringBuilder(msg)
            .append(obj1)
            .append(obj2)
            .append(obj3)
            .toString());
  }
}
