package unnamed;

import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Collection;

/**
 * A class for utility methods that help with proxying.
 */
public class ProxyUtils {

    /**
     * Wraps the delegate and returns a proxy {@link InvocationHandler}.
     * The returned handler will delegate any calls to the delegate object.
     * If the delegate object is null, then this method will return a null invocation handler.
     */
    @Nullable
    public static InvocationHandler wrapHandler(@Nullable Object delegate) {
        if (delegate == null) {
            return null;
        }

        return new DelegatingInvocationHandler(delegate);
    }

    /**
     * Creates a new proxy implementing the given class delegating all its calls to the given handler.
     * If handler is null, then this method will return null.
     * If handler is not null, the returned object will be an implementation of clazz.
     */
    @Nullable
    public static <T> T createProxy(@NonNull Class<T> clazz,
                                    @Nullable InvocationHandler handler) {
        if (handler == null) {
            return null;
        }

        // The proxy is defined in this class's loader, so clazz must be an interface visible
        // there.
        return clazz.cast(Proxy.newProxyInstance(
                ProxyUtils.class.getClassLoader(),
                new Class<?>[]{clazz},
                handler));
    }

    /**
     * Unwraps the given handler and returns its delegate.
     * If handler was constructed using {@link #wrapHandler(Object)}, then
     * the returned object will be the delegate passed to {@link #wrapHandler(Object)}.
     * If handler is null, then this method will return null.
     */
    @Nullable
    public static Object unwrapHandler(@Nullable InvocationHandler handler) {
        if (handler == null) {
            return null;
        }

        // Throws ClassCastException if the handler was not created by wrapHandler.
        return ((DelegatingInvocationHandler) handler).getTarget();
    }

    /**
     * Resolves the given method for the given delegate.
     */
    public static Method resolveMethod(Method method, ClassLoader delegateClassLoader)
            throws ClassNotFoundException, NoSuchMethodException {
        // The interface may be loaded separately by the delegate's loader, so the method is looked
        // up again there by name and parameter types. Only declared methods are found, so
        // inherited ones end in NoSuchMethodException.
        Class<?> proxyClass = Class.forName(method.getDeclaringClass().getName(), true, delegateClassLoader);
        return proxyClass.getDeclaredMethod(method.getName(), method.getParameterTypes());
    }

    public static class DelegatingInvocationHandler implements InvocationHandler {
        public final Object target;

        public DelegatingInvocationHandler(@NonNull Object target) {
            this.target = target;
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            Method delegateMethod;
            ClassLoader delegateClassLoader = target.getClass().getClassLoader();
            try {
                delegateMethod = resolveMethod(method, delegateClassLoader);
                return delegateMethod.invoke(target, args);
            } catch (InvocationTargetException e) {
                // Rethrows the delegate's own exception so callers see it instead of the
                // reflection wrapper.
                throw e.getTargetException();
            } catch (ReflectiveOperationException e) {
                RuntimeFailures.throwRuntime("Reflection failed for method ", method, e);
            }

            // Reached only if the failure helper returns without throwing.
            return null;
        }

        @NonNull
        public Object getTarget() {
            return target;
        }
    }

    /**
     * Checks whether the key is contained, or on debug builds also its ":dev" variant.
     */
    public static boolean containsFlag(Collection<String> flags, String key) {
        // On eng and userdebug builds, "beta" also matches an entry "beta:dev". Release builds
        // match only the exact key.
        return flags.contains(key) || (isDebugBuild() && flags.contains(key + ":dev"));
    }

    public static boolean isDebugBuild() {
        String type = Build.TYPE;
        return "eng".equals(type) || "userdebug".equals(type);
    }
}
