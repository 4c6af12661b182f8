package unnamed;

import java.io.IOException;

public final class IntMessageThrower {

    /**
     * Always throws an IOException whose message is the prefix followed directly by the value.
     */
    public static void throwWithMessage(String prefix, int value) throws IOException {
        String message = new StringBuilder(prefix)
                .append(value)
                .toString();
        throw new IOException(message);
    }
}
