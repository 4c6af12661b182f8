/*
 * Always throws IllegalArgumentException describing the bounds. For example, endIndex 7 and size 5
 * give "endIndex=7 > length(5)".
 */
package unnamed;

public final class RangeCheck {

    public static void checkEndIndex(int endIndex, int size) {
        StringBuilder sb = new StringBuilder();
        sb.append("endIndex=");
        sb.append(endIndex);
        sb.append(" > length(");
        throw new IllegalArgumentException(sb.append(size).append(")").toString());
    }
}
