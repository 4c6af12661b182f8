package unnamed;

public final class IntMessageThrower2 {
  public static void throwIllegalState(String prefix, int value) {
    // The message is the prefix followed by value: "index " and 3 give "index 3".
    String message = new StringBuilder(prefix).append(value).toString();
    throw new IllegalStateException(message.toString());
  }
}
