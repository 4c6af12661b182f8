/*
 * Wraps any Throwable in the ads library's zzfmd exception and throws it.
 */
package unnamed;

import com.google.android.gms.internal.ads.zzfmd;

public final class CheckedFailure {

    public static void throwChecked(Throwable throwable) throws zzfmd {
        throw new zzfmd(throwable);
    }
}
