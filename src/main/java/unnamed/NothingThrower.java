/*
 * Always throws Kotlin's KotlinNothingValueException, built with no arguments.
 */
package unnamed;

import kotlin.KotlinNothingValueException;

public final class NothingThrower {
  public static void throwNothing() {
    throw new KotlinNothingValueException();
  }
}
