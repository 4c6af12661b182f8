/*
 * A list row holding the location's warnings, its region id, the data time and the time zone for
 * showing it.
 */
package unnamed;

import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * The warnings strip of the location: its warnings, its region and the time of the data.
 */
public class WarningItem implements ForecastRow {
    public List<WarningRecord> warnings;
    public String regionId;
    public Date date;
    public TimeZone timeZone;

    public WarningItem(List<WarningRecord> warnings, String regionId, Date date, TimeZone timeZone) {
        this.warnings = warnings;
        this.regionId = regionId;
        this.date = date;
        this.timeZone = timeZone;
    }
}
