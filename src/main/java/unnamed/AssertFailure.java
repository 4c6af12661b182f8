/*
 * A static helper that always throws a bare AssertionError with no message.
 */
package unnamed;

public final class AssertFailure {

    public static void throwAssertion() {
        throw new AssertionError();
    }
}
