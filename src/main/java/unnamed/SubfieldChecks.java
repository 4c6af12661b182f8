/*
 * Throws IllegalStateException naming a source subfield code whose subfield is present but null;
 * capacity only sizes the builder's buffer.
 */
package unnamed;

public final class SubfieldChecks {
  public static void throwSubfieldNull(int capacity, int sourceSubfieldCode, Object subfield) {
    throw new IllegalStateException(
        new StringBuilder(capacity)
            .append("Source subfield ")
            .append(sourceSubfieldCode)
            .append(" is present but null: ")
            .append(subfield)
            .toString());
  }
}
