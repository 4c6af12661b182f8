/*
 * Always throws IllegalArgumentException whose message is the message, then the int, then the
 * string form of name, with no separators.
 */
package unnamed;

public final class ArgFailureWithIndex {

    public static void throwIllegalArgumentAt(String message, int data, Object name) {
        StringBuilder sb = new StringBuilder(message);
        sb.append(data);
        throw new IllegalArgumentException(sb.append(name).toString());
    }
}
