/*
 * Throws an IOException whose message joins both arguments' string forms with no separator.
 */
package unnamed;

import java.io.IOException;

public final class IoFailure {

    public static void throwIo(Object init, Object data) throws IOException {
        throw new IOException(init + "" + data);
    }
}
