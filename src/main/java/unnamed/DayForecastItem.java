/*
 * Holds one day's detail texts, which ForecastAdapter inserts directly below an open day row and
 * shows with the day layout.
 */
package unnamed;

/**
 * The details of one day, shown below its day row while that is open.
 */
public class DayForecastItem implements ForecastRow {
    public CharSequence summary;
    public CharSequence wind;
    public CharSequence humidity;
    /** Empty when the forecast has no precipitation probability. */
    public String precipitation;
    public int width;

    public DayForecastItem(CharSequence summary, CharSequence wind, CharSequence humidity, String precipitation) {
        this.summary = summary;
        this.wind = wind;
        this.humidity = humidity;
        this.precipitation = precipitation;
    }

    /**
     * Returns the width field, which is 0 until a caller assigns it.
     */
    public int getWidth() {
        return width;
    }
}
