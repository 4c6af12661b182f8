/*
 * Always throws IllegalArgumentException joining source, index and the char unseparated: "ab", 2,
 * 'x' gives "ab2x".
 */
package unnamed;

public final class StringChecks {
    public static void throwIllegalChar(String source, int index, int illegal) {
        StringBuilder sb = new StringBuilder();
        sb.append(source);
        sb.append(index);
        sb.append((char) illegal);
        throw new IllegalArgumentException(sb.toString());
    }
}
