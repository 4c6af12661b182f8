/*
 * A mutable box for one float, reachable through the getter, the setter or the public field.
 */
package unnamed;

public class FloatHolder {
    public float value;

    public float getValue() {
        return this.value;
    }

    public void setValue(float value) {
        this.value = value;
    }
}
