/*
 * Property reference without a bound receiver unless one is passed in explicitly.
 */
package unnamed;

public class SimpleProperty extends PropertyReferenceBase {
  public SimpleProperty(DeclarationContainer container, String name, String signature) {
    // Passes 1 as the flag unless the container is a KPropertyRef, in which case it passes 0. The
    // container must be a ReflectionContainer or the cast throws ClassCastException.
    super(CallableReferenceBase.NO_RECEIVER, ((ReflectionContainer) container).getOwnerClass(), name, signature, !(container instanceof KPropertyRef) ? 1 : 0);
  }

  public SimpleProperty(Class owner, String name, String signature, int flags) {
    super(CallableReferenceBase.NO_RECEIVER, owner, name, signature, flags);
  }

  public SimpleProperty(Object receiver, Class owner, String name, String signature, int flags) {
    super(receiver, owner, name, signature, flags);
  }

  @Override
  public Object get(Object receiver) {
    // Calls getGetter, and then throw null always ends the call with a NullPointerException.
    getGetter();
    throw null;
  }
}
