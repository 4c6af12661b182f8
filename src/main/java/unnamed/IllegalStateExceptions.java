/*
 * Always throws an IllegalStateException whose message is the given message followed by i.
 */
package unnamed;

public final class IllegalStateExceptions {

  public static void throwIllegalState(String message, int i) {
    throw new IllegalStateException(message + i);
  }
}
