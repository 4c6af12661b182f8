package unnamed;

/**
 * Implements ListItem2 without adding any state or behaviour of its own.
 */
public class NoOpCallbacks implements ListItem2 {
    public NoOpCallbacks() {
    }
}
