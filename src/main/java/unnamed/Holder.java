/*
 * Serializable mutable box for one value; toString prints it, or "null" when empty.
 */
package unnamed;

import java.io.Serializable;

public final class Holder<T> implements Serializable {
	public T value;

	@Override
	public String toString()
	{
		return String.valueOf(value);
	}
}
