/*
 * Always throws IllegalStateException naming the subfield index and the state's text.
 */
package unnamed;

public final class NullSubfieldThrower {
  public static void throwNullSubfield(Object state, int index) {
    throw new IllegalStateException("Source subfield " + index + " is present but null: " + state.toString());
  }
}
