/*
 * Throws a checked GeneralSecurityException from a method that declares no checked exceptions. It
 * does this by rethrowing the exception through a generic cast that the compiler treats as
 * unchecked.
 */
package unnamed;

import java.security.GeneralSecurityException;

public final class SecurityThrower {
  public static void throwSecurity(String message) {
    try {
      throw new GeneralSecurityException(message);
    } catch (GeneralSecurityException e) {
      throw sneakyThrow(e);
    }
  }

  // Rethrows a checked exception without declaring it.
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
