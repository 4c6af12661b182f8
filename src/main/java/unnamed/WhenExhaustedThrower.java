/*
 * Throws Kotlin's NoWhenBranchMatchedException with no message.
 */
package unnamed;

import kotlin.NoWhenBranchMatchedException;

public final class WhenExhaustedThrower {
    public static void throwNoBranch() {
        throw new NoWhenBranchMatchedException();
    }
}
