package unnamed;

/**
 * The sunrise and sunset row below the current weather.
 */
public class SectionItem implements ForecastRow {
    public CharSequence sunriseText;
    public CharSequence sunsetText;

    public SectionItem(CharSequence sunriseText, CharSequence sunsetText) {
        this.sunriseText = sunriseText;
        this.sunsetText = sunsetText;
    }
}
