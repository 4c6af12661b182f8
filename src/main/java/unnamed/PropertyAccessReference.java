/*
 * A property reference built on ReflectivePropertyBase. Its constructors supply the owner class,
 * name, signature and flags, with no receiver unless one is given. get and set each look up the
 * matching accessor and then execute throw null, which raises NullPointerException, so neither
 * returns normally.
 */
package unnamed;

public class PropertyAccessReference extends ReflectivePropertyBase {
    public PropertyAccessReference(DeclarationContainer declarationContainer, String name, String signature) {
        // The owner class comes from casting the container to ReflectionContainer, so any other
        // container type fails with ClassCastException. flags is 0 for a KPropertyRef container
        // and 1 otherwise.
        super(CallableReceiver.NO_RECEIVER, ((ReflectionContainer) declarationContainer).getOwnerClass(), name, signature, !(declarationContainer instanceof KPropertyRef) ? 1 : 0);
    }

    public PropertyAccessReference(Class owner, String name, String signature, int flags) {
        super(CallableReceiver.NO_RECEIVER, owner, name, signature, flags);
    }

    public PropertyAccessReference(Object receiver, Class owner, String name, String signature, int flags) {
        super(receiver, owner, name, signature, flags);
    }

    @Override
    public Object get(Object receiver) {
        getGetter();
        throw null;
    }

    public void set(Object receiver, Object args) {
        getSetter();
        throw null;
    }
}
