/*
 * A list row holding the sunrise and sunset texts.
 */
package unnamed;

/**
 * The sunrise and sunset row below the current weather.
 */
public class SunriseItem implements ForecastRow {
    public CharSequence sunriseText;
    public CharSequence sunsetText;

    public SunriseItem(CharSequence sunriseText, CharSequence sunsetText) {
        this.sunriseText = sunriseText;
        this.sunsetText = sunsetText;
    }
}
