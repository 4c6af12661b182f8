/*
 * Always throws an EOFException whose message says the line break was not found within the limit,
 * followed by the content.
 */
package unnamed;

import java.io.EOFException;

public final class EofThrower {
    public static void throwNotFound(long limit, Object context) throws java.io.EOFException {
        String msg = "\\n not found: limit=" + limit + " content=" + context + "…";
        throw new EOFException(msg);
    }
}
