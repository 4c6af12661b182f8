/*
 * Always throws a RuntimeException whose message is the prefix followed by value's string form.
 */
package unnamed;

public final class RuntimeExceptions {

  public static void throwRuntime(String prefix, Object value) {
    throw new RuntimeException(new StringBuilder(prefix).append(value).toString());
  }
}
