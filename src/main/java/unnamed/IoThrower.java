/*
 * Throws an IOException, either with a plain message or with prefix, base, param and suffix joined
 * together without separators.
 */
package unnamed;

import java.io.IOException;

public final class IoThrower {
    public static void throwIo(String prefix, Object base, Object param, Object suffix) throws java.io.IOException {
        String msg = new StringBuilder(prefix).append(base).append(param).append(suffix).toString();
        throw new IOException(msg);
    }

    public static void throwIo(String message)
            throws IOException {
        throw new IOException(message);
    }
}
