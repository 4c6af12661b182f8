/*
 * A ForecastRow that carries one object value, null until set, and an optional link to a next row.
 */
package unnamed;

public class ValueHolder implements ForecastRow {
    public Object value = null;
    public ForecastRow next;

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    public ValueHolder(){

    }

    public ValueHolder(ForecastRow next) {
        this.next = next;
    }
}
