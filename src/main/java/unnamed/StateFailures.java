/*
 * Throws IllegalStateException with no message, so it never returns normally.
 */
package unnamed;

public final class StateFailures {
   public static void throwIllegalState() {
      throw new IllegalStateException();
   }
}
