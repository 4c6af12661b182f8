/*
 * Abstract property reference that hands all real work to a reflected property object. Calling it
 * with a receiver reads the value through get, while getter, setter and delegate lookups are
 * forwarded to the il0 returned by getReflected. computeReflected supplies that object by passing
 * this reference to he1.e.
 */
package unnamed;

public abstract class PropertyRef extends AbstractReflectiveProperty implements il0 {
    public PropertyRef() {
        super();
    }
    public PropertyRef(Object receiver) {
        super(receiver);
    }
    public PropertyRef(Object receiver, Class owner, String name, String signature, int flags) {
        super(receiver, owner, name, signature, flags);
    }
    @Override
    public Object invoke(Object receiver) {
        return get(receiver);
    }
    @Override
    public ll0.a getGetter() {
        // The reflected object must implement il0, or this cast throws ClassCastException;
        // getSetter and getDelegate make the same cast.
        il0 property = (il0) getReflected();
        return property.getGetter();
    }
    public PropertyGetter.PropertyGetterInfo getGetterInfo() {
        // The getter is looked up, and any exception from that lookup propagates, but null is
        // always returned.
        getGetter();
        return null;
    }
    @Override
    public ReflectedCallable2 computeReflected() {
        return he1.e(this);
    }
    @Override
    public il0.a getSetter() {
        il0 property = (il0) getReflected();
        return property.getSetter();
    }
    @Override
    public Object getDelegate(Object receiver) {
        il0 property = (il0) getReflected();
        return property.getDelegate(receiver);
    }
    public PropertySetter getSetterInfo() {
        getSetter();
        return null;
    }
}
