/*
 * Throws zzigd with a fixed invalid-wire-type message, so it never returns normally.
 */
package unnamed;

import com.google.android.gms.internal.ads.zzigd;

public final class WireTypeFailures {
   public static void throwInvalidWireType() throws zzigd {
      throw new zzigd("Protocol message tag had invalid wire type.");
   }
}
