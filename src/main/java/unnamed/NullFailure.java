/*
 * Throws NullPointerException whose message is str, init and data joined in order, with a null
 * init or data shown as "null".
 */
package unnamed;

public final class NullFailure {

    public static void throwNullPointer(String str, Object init, Object data) {
        StringBuilder sb = new StringBuilder(str);
        sb.append(init);
        throw new NullPointerException(sb.append(data).toString());
    }
}
