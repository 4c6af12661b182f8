package unnamed;

public final class IllegalArgumentThrower2 {

    public static void throwWithMessage(Object startTime, Object startDate, Object durationDays) {
        String message = "" +
                startTime +
                startDate +
                durationDays;
        throw new IllegalArgumentException(message);
    }
}
