/*
 * Three static hooks that accept an int and do nothing with it.
 */
package unnamed;

public class EmptyHooks {
  public static void onEventOne(int value) {}

  public static void onEventTwo(int value) {}

  public static void onEventThree(int value) {}
}
