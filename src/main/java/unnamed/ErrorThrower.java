/*
 * Always throws the library's checked zzhb exception with the given message.
 */
package unnamed;

import com.google.android.gms.internal.play_billing.zzhb;

public final class ErrorThrower {
  public static void throwError(String message) throws zzhb {
    throw new zzhb(message);
  }
}
