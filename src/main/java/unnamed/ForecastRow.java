package unnamed;

/**
 * A row of the forecast list.
 */
public interface ForecastRow {
}
