/*
 * Static entry points that forward reflection requests to one ReflectionProvider, chosen once when
 * the class loads. The static block tries to create a full implementation by class name. It keeps
 * the basic provider if that class is absent, cannot be created or is the wrong type. Every method
 * then delegates to that one shared instance. The typeOf variants first turn the Class into a
 * class reference through kClassOf.
 */
package unnamed;

import java.util.Arrays;
import java.util.Collections;

public class ReflectionSupport {

    public static final ReflectionProvider reflectionFactory;
    /**
     * Shared zero-length array, created once in the static block.
     */
    public static final KPropertyRef[] emptyKClasses;

    public static ReflectedFunction functionOf(CallableRef reference) {
        return reflectionFactory.functionOf(reference);
    }

    public static KPropertyRef kClassOf(Class jClass) {
        return reflectionFactory.kClassOf(jClass);
    }

    public static DeclarationContainer packageOf(Class jClass) {
        return reflectionFactory.packageOf(jClass, "");
    }

    public static ReflectedType normalizeType(ReflectedType type) {
        return reflectionFactory.normalizeType(type);
    }

    public static PropertyAccessor propertyOf(ReflectivePropertyBase reflectivePropertyBase) {
        return reflectionFactory.propertyOf(reflectivePropertyBase);
    }

    public static KPropertyGetter propertyGetterOf(FieldBinding fieldBinding) {
        return reflectionFactory.propertyGetterOf(fieldBinding);
    }

    public static PropertyGetterBase mutablePropertyOf(PropertyReferenceBase reference) {
        return reflectionFactory.mutablePropertyOf(reference);
    }

    public static KMutablePropertySetter mutablePropertySetterOf(PropertyAccessor2 reflectiveExtensionProperty) {
        return reflectionFactory.mutablePropertySetterOf(reflectiveExtensionProperty);
    }

    public static String renderLambda(LambdaRef reference) {
        return reflectionFactory.renderLambda(reference);
    }

    public static String renderType(TypeRef typeReference) {
        return reflectionFactory.renderType(typeReference);
    }

    /**
     * Wraps cls through kClassOf and passes an empty argument list with false as the last flag.
     * The two variants below differ only in supplying one or two type arguments, in order.
     */
    public static ReflectedType typeOf(Class cls) { return reflectionFactory.typeOf(kClassOf(cls), Collections.EMPTY_LIST, false); }

    public static ReflectedType typeOfWithArgument(Class cls, TypeArgument typeArgument) { return reflectionFactory.typeOf(kClassOf(cls), Collections.singletonList(typeArgument), false); }

    public static ReflectedType typeOfWithArguments(Class cls, TypeArgument typeArgument, TypeArgument typeArgument2) { return reflectionFactory.typeOf(kClassOf(cls), Arrays.asList(typeArgument, typeArgument2), false); }

    static {
        ReflectionProvider factory = null;
        try {
            // The lookup by name keeps the full implementation optional: when it is not on the
            // classpath, loading falls to the catch and the basic provider is used instead.
            factory = (ReflectionProvider) Class.forName("kotlin.reflect.jvm.internal.ReflectionFactoryImpl").newInstance();
        } catch (ClassCastException | ClassNotFoundException | InstantiationException | IllegalAccessException e) {
            // fall back to the default provider below
        }

        reflectionFactory = factory != null ? factory : new ReflectionProvider();
        emptyKClasses = new KPropertyRef[0];
    }
}
