/*
 * Throws an IllegalArgumentException whose message is the three parts joined; fail never returns
 * normally.
 */
package unnamed;

/**
 * Reports a programming error: throws IllegalArgumentException with the parts of its message.
 */
public class ErrorHelper {
    public static void fail(String part1, String part2, String part3) {
        throw new IllegalArgumentException(part1 + part2 + part3);
    }
}
