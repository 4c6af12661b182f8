/*
 * Always throws an IOException carrying the cause; the message joins prefix, middle and both
 * suffixes with no separator, so any spacing must already be inside the arguments.
 */
package unnamed;

import java.io.IOException;

public final class IoExceptionThrower {

    public static void throwWithMessage(String prefix, Object middle, Object suffixOne, Object suffixTwo, Throwable cause) throws IOException {
        String message = new StringBuilder(prefix)
                .append(middle)
                .append(suffixOne)
                .append(suffixTwo)
                .toString();
        throw new IOException(message, cause);
    }
}
