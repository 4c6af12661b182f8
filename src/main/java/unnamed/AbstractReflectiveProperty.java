/*
 * Abstract base that combines ReflectiveCallable with PropertyGetter. Each of its three
 * constructors passes its receiver, owner class, name, signature and flags unchanged to the
 * superclass.
 */
package unnamed;

public abstract class AbstractReflectiveProperty extends ReflectiveCallable implements PropertyGetter {
    public AbstractReflectiveProperty() {
    }

    public AbstractReflectiveProperty(Object receiver) {
        super(receiver);
    }

    public AbstractReflectiveProperty(Object receiver, Class owner, String name, String signature, int flags) {
        super(receiver, owner, name, signature, flags);
    }
}
