/*
 * Throws an IOException whose message is the prefix, the count and the value joined without
 * separators.
 */
package unnamed;

import java.io.IOException;

public final class IoFormatThrower {
    public static void throwIoFormatted(String prefix, int count, Object val) throws java.io.IOException {
        String msg = new StringBuilder(prefix).append(count).append(val).toString();
        throw new IOException(msg);
    }
}
