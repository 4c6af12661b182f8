/*
 * Throws a RuntimeException whose message is message, init, " caused by:" and data. For example,
 * ("x", 1, 2) gives "x1 caused by:2".
 */
package unnamed;

public final class RuntimeFailure {

    public static void throwRuntime(String message, Object init, Object data) {
        StringBuilder sb = new StringBuilder(message);
        sb.append(init);
        throw new RuntimeException(sb.append(" caused by:").append(data).toString());
    }
}
