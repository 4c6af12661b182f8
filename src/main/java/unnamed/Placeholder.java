/*
 * Holds one static method whose body does nothing at all.
 */
package unnamed;

public final class Placeholder {

    /**
     * Does nothing.
     */
    public static void doNothing() {
    }
}
