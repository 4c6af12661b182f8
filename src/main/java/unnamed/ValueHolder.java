package unnamed;

public class ValueHolder implements ListItem2 {
    public Object value = null;
    public ListItem2 next;

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    public ValueHolder(){

    }

    public ValueHolder(ListItem2 next) {
        this.next = next;
    }
}
