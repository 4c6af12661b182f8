/*
 * Callable reference constructors that forward to CallableRef and differ in where the receiver,
 * class and access mode come from.
 */
package unnamed;

public class ReflectedCallable extends CallableRef {


    public ReflectedCallable(int protectionLevel, Class clazz, String name, String descriptor, int accessMode) {
        super(protectionLevel, CallableBase.NO_RECEIVER, clazz, name, descriptor, accessMode);
    }

    public ReflectedCallable(int protectionLevel, Object object, Class clazz, String name, String descriptor, int accessMode) {
        super(protectionLevel, object, clazz, name, descriptor, accessMode);
    }

    /**
     * Casts the container to ReflectionContainer to get its Java class, so a container of any
     * other type gives a ClassCastException. It uses access mode 0 when the container is a
     * KPropertyRef and 1 otherwise.
     */
    public ReflectedCallable(int protectionLevel, DeclarationContainer declarationContainer, String name, String descriptor) {
        super(protectionLevel, CallableBase.NO_RECEIVER, ((ReflectionContainer)declarationContainer).getJavaClass(), name, descriptor, (declarationContainer instanceof KPropertyRef) ? 0 : 1);
    }
}
