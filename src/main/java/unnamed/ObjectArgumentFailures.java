/*
 * Throws IllegalArgumentException whose message is str, i and obj appended in that order, with no
 * separators.
 */
package unnamed;

public final class ObjectArgumentFailures {
   public static void throwIllegalArgument(String str, int i, Object obj) {
      StringBuilder str2 = new StringBuilder(str);
      str2.append(i);
      str2.append(obj);
      throw new IllegalArgumentException(str2.toString());
   }
}
