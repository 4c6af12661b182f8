/*
 * Both helpers always throw, one an IOException and one an IllegalStateException, with the prefix
 * and the int joined directly: "size " and 4 give "size 4".
 */
package unnamed;

import java.io.IOException;

public final class IntMessageThrower {

    public static void throwWithMessage(String prefix, int value) throws IOException {
        String message = new StringBuilder(prefix)
                .append(value)
                .toString();
        throw new IOException(message);
    }

    public static void throwIllegalState(String prefix, int value) {
        throw new IllegalStateException(new StringBuilder(prefix).append(value).toString());
    }
}
