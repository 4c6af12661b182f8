/*
 * Adds no behaviour; the constructor forwards all five arguments unchanged to FieldBinding.
 */
package unnamed;

 public class ReflectiveFieldBinding extends FieldBinding {

    public ReflectiveFieldBinding(Object owner, Class type, String name,
                                  String desc, int modifiers) {
        super(owner, type, name, desc, modifiers);
    }
}//class
