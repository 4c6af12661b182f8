/*
 * Throws RuntimeException whose message is str plus obj, keeping th as the cause.
 */
package unnamed;

public final class RuntimeFailures {
   public static void throwRuntime(String str, Object obj, Throwable th) {
      StringBuilder appendBuilder = new StringBuilder(str);
      appendBuilder.append(obj);
      throw new RuntimeException(appendBuilder.toString(), th);
   }
}
