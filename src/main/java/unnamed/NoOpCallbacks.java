package unnamed;

/**
 * Implements ForecastRow without adding any state or behaviour of its own.
 */
public class NoOpCallbacks implements ForecastRow {
    public NoOpCallbacks() {
    }
}
