/*
 * Builds a message from a base text followed by a number, then throws it as an
 * IllegalArgumentException.
 */
package unnamed;

public final class IllegalArguments {
    public static void fail(String base, long offended) {
        StringBuilder args = new StringBuilder();
        args.append(base);
        args.append(offended);
        throw new IllegalArgumentException(args.toString());
    }
}
