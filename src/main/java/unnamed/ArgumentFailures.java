/*
 * Throws IllegalArgumentException whose message is str, i, obj and i2 joined with no separators,
 * so ("bad ", 3, "/", 7) gives "bad 3/7".
 */
package unnamed;

public final class ArgumentFailures {
   public static void throwIllegalArgument(String str, int i, Object obj, int i2) {
      StringBuilder appendBuilder = new StringBuilder(str);
      appendBuilder.append(i);
      appendBuilder.append(obj);
      appendBuilder.append(i2);
      String messageStr = appendBuilder.toString();
      throw new IllegalArgumentException(messageStr);
   }
}
