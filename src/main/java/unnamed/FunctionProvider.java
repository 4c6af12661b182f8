/*
 * Implementers expose a FunctionDelegate with any type argument.
 */
package unnamed;

public interface FunctionProvider {
	FunctionDelegate<?> getFunctionDelegate();
}
