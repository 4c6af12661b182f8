/*
 * Always throws an IllegalArgumentException whose message reads like "size=3 fromIndex=2
 * toIndex=5"; it never returns.
 */
package unnamed;

public final class ListRangeChecks {
    public static void subListRangeCheck(long size, long fromIndex, long toIndex) {
        StringBuilder sb = new StringBuilder();
        sb.append("size=");
        sb.append(size);
        sb.append(" fromIndex=");
        sb.append(fromIndex);
        sb.append(" toIndex=");
        sb.append(toIndex);
        throw new IllegalArgumentException(sb.toString());
    }
}
