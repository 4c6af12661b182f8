/*
 * Joins a text and an integer code into one message and throws it as a checked
 * InvalidObjectException.
 */
package unnamed;

import java.io.InvalidObjectException;

public final class InvalidObjects {
    public static void fail(String left, int code) throws InvalidObjectException {
        StringBuilder sb = new StringBuilder();
        sb.append(left);
        sb.append(code);
        throw new InvalidObjectException(sb.toString());
    }
}
