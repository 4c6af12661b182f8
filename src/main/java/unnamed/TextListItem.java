package unnamed;

/**
 * A label row of the forecast list.
 */
public class TextListItem implements ListItem2 {
    public CharSequence text;

    public TextListItem(CharSequence text) {
        this.text = text;
    }
}
