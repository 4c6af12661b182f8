package unnamed;

public final class IllegalArgumentThrower {
  public static void throwIllegalArgument(Object first, Object second) {
    throw new IllegalArgumentException("" + first + second);
  }
}
