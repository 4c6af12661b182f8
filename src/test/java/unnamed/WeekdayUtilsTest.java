/*
 * Checks WeekdayUtils.toDays, which turns a 7-bit mask into day flags, against containsDay with
 * Calendar constants. Bit value 1 is Monday and 64 is Sunday, so 127 sets every day and 0 sets
 * none. For example, 1 | 64 = 65 gives Monday and Sunday only.
 */
package unnamed;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;

import org.junit.Test;

public class WeekdayUtilsTest {

    @Test
    public void maskBitsMapToCalendarDaysMondayFirst() {
        boolean[] all = WeekdayUtils.toDays(127);
        for (int day = Calendar.SUNDAY; day <= Calendar.SATURDAY; day++) {
            assertTrue(WeekdayUtils.containsDay(all, day));
        }
        boolean[] mondayAndSunday = WeekdayUtils.toDays(1 | 64);
        assertTrue(WeekdayUtils.containsDay(mondayAndSunday, Calendar.MONDAY));
        assertTrue(WeekdayUtils.containsDay(mondayAndSunday, Calendar.SUNDAY));
        assertFalse(WeekdayUtils.containsDay(mondayAndSunday, Calendar.TUESDAY));
        assertFalse(WeekdayUtils.containsDay(mondayAndSunday, Calendar.SATURDAY));
        assertFalse(WeekdayUtils.containsDay(WeekdayUtils.toDays(0), Calendar.MONDAY));
    }
}
