/*
 * Throws IllegalArgumentException whose message is str followed by i, so ("size ", 5) gives "size
 * 5". It never returns normally.
 */
package unnamed;

public final class IntArgumentFailures {
   public static void throwIllegalArgument(String str, int i) {
      StringBuilder sbStr = new StringBuilder(str);
      sbStr.append(i);
      String messageStr = sbStr.toString();
      throw new IllegalArgumentException(messageStr);
   }
}
