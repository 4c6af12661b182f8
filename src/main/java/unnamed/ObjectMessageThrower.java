/*
 * Always throws an IOException whose message is the prefix followed directly by the value's string
 * form.
 */
package unnamed;

import java.io.IOException;

public final class ObjectMessageThrower {

    public static void throwWithMessage(String prefix, Object value) throws IOException {
        String message = new StringBuilder(prefix)
                .append(value)
                .toString();
        throw new IOException(message);
    }
}
