/*
 * Always throws an UnsupportedOperationException that carries no message.
 */
package unnamed;

public final class UnsupportedFailure {

    public static void throwUnsupported() {
        throw new UnsupportedOperationException();
    }
}
