/*
 * Wraps one object in a list through ArrayUtils.asList over a one-element array.
 */
package unnamed;

import java.util.List;

public final class Lists {
    public static List listOf(Object o) {
        return ArrayUtils.asList(new Object[]{o});
    }
}
