/*
 * Throws an IOException whose message is the base text, then the left object, the word " to ",
 * then the right object.
 */
package unnamed;

import java.io.IOException;

public final class IoErrors {
    public static void fail(String base, Object left, Object right) throws IOException {
        StringBuilder sb = new StringBuilder();
        sb.append(base);
        sb.append(left);
        sb.append(" to ");
        sb.append(right);
        throw new IOException(sb.toString());
    }
}
