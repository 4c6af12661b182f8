/*
 * Always throws IOException whose message is message followed by obj's string form, with "null"
 * for null.
 */
package unnamed;

import java.io.IOException;

public final class IoErrorThrower {
  public static void throwIOError(String message, Object obj) throws IOException {
    String fullMessage = new StringBuilder(message)
            .append(obj)
            .toString();
    throw new IOException(fullMessage);
  }
}
