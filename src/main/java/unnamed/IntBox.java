/*
 * An int wrapper with a one-way checked flag. Equality and hashing use only the value, so a box
 * equals any IntBox or Integer holding the same int.
 */
package unnamed;

public class IntBox {
    /**
     * Starts false. markChecked sets it, and nothing in this class clears it.
     */
    public boolean checked;
    public int value;

    public IntBox(int value) {
        this.value = value;
    }

    public int getValue() {
        return this.value;
    }

    public boolean isChecked() {
        return this.checked;
    }

    public void markChecked() {
        this.checked = true;
    }

    @Override
    public boolean equals(Object obj) {
        // The checked flag is ignored, so two boxes with equal values are equal whatever their
        // flags.
        if (obj instanceof IntBox) {
            return ((IntBox) obj).value == this.value;
        } else if (obj instanceof Integer) {
            return ((Integer) obj).intValue() == this.value;
        } else {
            return false;
        }
    }

    /**
     * The value itself, as Integer hashes it, so boxes equal by value hash alike.
     */
    @Override
    public int hashCode() {
        return this.value;
    }
}
