/*
 * Always throws an IndexOutOfBoundsException that carries no message.
 */
package unnamed;

public final class OutOfBoundsFailure {

    public static void throwOutOfBounds() {
        throw new IndexOutOfBoundsException();
    }
}
