package unnamed;

public class GetterFieldAccessor extends PropertyAccessor2 {
    public GetterFieldAccessor(Class owner, String name, String signature, int flags) {
        super(owner, name, signature, flags);
    }

    @Override
    public Object get(Object receiver1, Object receiver2) {
        // Resolves the getter, then always fails with a NullPointerException.
        getGetter();
        throw null;
    }
}
