package unnamed;

public final class IllegalArgumentThrower {
  public static void throwIllegalArgument(Object first, Object second) {
    throw new IllegalArgumentException("" + first + second);
  }

  public static void throwWithMessage(Object startTime, Object startDate, Object durationDays) {
    String message = "" +
        startTime +
        startDate +
        durationDays;
    throw new IllegalArgumentException(message);
  }
}
