/*
 * Always throws a NoSuchElementException with no message.
 */
package unnamed;

import java.util.NoSuchElementException;

public final class NoSuchElementThrower {
  public static void throwNoSuchElement() {
    throw new NoSuchElementException();
  }
}
