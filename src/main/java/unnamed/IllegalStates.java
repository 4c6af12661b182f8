/*
 * Joins a leading text with the string forms of three objects and throws the result as an
 * IllegalStateException.
 */
package unnamed;

public final class IllegalStates {
    public static void fail(String left, Object first, Object second, Object third) {
        StringBuilder sb = new StringBuilder();
        sb.append(left);
        sb.append(first);
        sb.append(second);
        sb.append(third);
        throw new IllegalStateException(sb.toString());
    }
}
