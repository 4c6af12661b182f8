/*
 * Always throws RejectedExecutionException whose message is left's text followed by right's; a
 * null part shows as "null".
 */
package unnamed;

import java.util.concurrent.RejectedExecutionException;

public final class RejectedThrower {
  public static void throwRejected(Object left, Object right) {
    String message = "" + left + right;
    throw new RejectedExecutionException(message);
  }
}
