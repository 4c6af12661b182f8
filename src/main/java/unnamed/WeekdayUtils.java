package unnamed;

import java.util.Calendar;

/**
 * The weekdays setting: an int bit mask, bit 0 Monday ... bit 6 Sunday (127 = every day).
 */
public class WeekdayUtils {

    /**
     * The days of a mask.
     * @param mask the setting
     * @return seven flags, Monday first
     */
    public static boolean[] toDays(final int mask) {
        boolean[] days = new boolean[7];
        for (int i = 0; i < 7; i++) {
            days[i] = (mask & (1 << i)) != 0;
        }
        return days;
    }

    /**
     * Is a day among the days?
     * @param days the flags from toDays
     * @param dayOfWeek a Calendar.DAY_OF_WEEK value
     * @return true if so
     */
    public static boolean containsDay(final boolean[] days, final int dayOfWeek) {
        // Calendar counts from Sunday = 1; the mask from Monday.
        return days[(dayOfWeek + 5) % 7];
    }
}
