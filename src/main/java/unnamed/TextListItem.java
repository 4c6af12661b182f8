/*
 * A list row holding one text.
 */
package unnamed;

/**
 * A label row of the forecast list.
 */
public class TextListItem implements ForecastRow {
    public CharSequence text;

    public TextListItem(CharSequence text) {
        this.text = text;
    }
}
