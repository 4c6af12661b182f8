/*
 * Offers one static method whose empty body returns at once.
 */
package unnamed;

public final class NoOpHelper {
    public static void doNothing() {
    }
}
