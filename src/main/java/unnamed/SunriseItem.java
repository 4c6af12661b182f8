package unnamed;

/**
 * The sunrise and sunset row below the current weather.
 */
public class SunriseItem implements ListItem2 {
    public CharSequence sunriseText;
    public CharSequence sunsetText;

    public SunriseItem(CharSequence sunriseText, CharSequence sunsetText) {
        this.sunriseText = sunriseText;
        this.sunsetText = sunsetText;
    }
}
