/*
 * Throws IllegalArgumentException whose message joins msg, code, id and flag with no separators.
 */
package unnamed;

public final class MixedArgThrower {
    public static void throwMixed(String msg, int code, Object id, int flag) {
        StringBuilder sb = new StringBuilder(msg).append(code).append(id).append(flag);
        throw new IllegalArgumentException(sb.toString());
    }
}
