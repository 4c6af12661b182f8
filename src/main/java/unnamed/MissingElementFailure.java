/*
 * Throws NoSuchElementException whose message is message, name and data joined in that order with
 * no separators.
 */
package unnamed;

import java.util.NoSuchElementException;

public final class MissingElementFailure {

    public static void throwNoSuchElement(String message, Object name, Object data) {
        throw new NoSuchElementException(new StringBuilder(message).append(name).append(data).toString());
    }
}
