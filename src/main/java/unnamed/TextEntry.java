/*
 * Holds one line of text; IconTextUpdateTask joins these with newlines.
 */
package unnamed;

public class TextEntry {
    public String text;

    public TextEntry(String text) {
        this.text = text;
    }
}
