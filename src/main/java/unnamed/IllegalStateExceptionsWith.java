/*
 * Always throws an IllegalStateException whose message is msg followed directly by a and b.
 */
package unnamed;

public final class IllegalStateExceptionsWith {

  public static void throwIllegalStateWith(String msg, Object a, Object b) {
    throw new IllegalStateException(new StringBuilder(msg).append(a).append(b).toString());
  }
}
