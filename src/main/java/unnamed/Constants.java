/*
 * Shared constants: the UTC time zone and a reusable empty string array.
 */
package unnamed;

import java.util.TimeZone;

public interface Constants {
	TimeZone UTC_TIME_ZONE = TimeZone.getTimeZone("UTC");
	String[] EMPTY_STRINGS = new String[0];
}
