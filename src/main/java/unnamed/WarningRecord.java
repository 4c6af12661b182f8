/*
 * Holds one weather warning parsed from a compact JSON object and turns it into display text. The
 * constructor reads the fields. formatDateTime and formatPeriod show dates relative to now through
 * AppUtils.formatRelative plus a time, using the given or default time zone. describeGeo and
 * describeType build string-resource field names at runtime and read their ids from R.string by
 * reflection.
 */
package unnamed;

import android.content.Context;

import java.lang.reflect.Field;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import de.syrero.unwetter.gm.R;

import org.json.JSONException;
import org.json.JSONObject;

public class WarningRecord {
    public String regionId;
    public String eventId;
    public Date validFrom;
    public Date validTo;
    public String weatherType;
    public int severity;
    public String geoType;

    /**
     * Keys rid, eid, vf, wt and s are required and throw JSONException when absent; vt and gt are
     * optional and become null. vf and vt are epoch milliseconds.
     */
    public WarningRecord(JSONObject data) throws JSONException {
        super();
        regionId = data.getString("rid");
        eventId = data.getString("eid");
        validFrom = new Date(data.getLong("vf"));
        validTo = data.has("vt") ? new Date(data.getLong("vt")) : null;
        weatherType = data.getString("wt");
        severity = data.getInt("s");
        geoType = data.has("gt") ? data.getString("gt") : null;
    }

    /**
     * A null date gives an empty string. A zero or negative time gets no calendar, so
     * formatRelative receives Integer.MAX_VALUE days and a null calendar, and no time is appended.
     */
    public static String formatDateTime(Context ctx, Date date, TimeZone timeZone) {
        if (date == null) {
            return "";
        }
        final TimeZone tz = timeZone == null ? TimeZone.getDefault() : timeZone;
        // Both the date and time formats follow the device settings and are switched to tz. The
        // Calendars below stay in the default zone, so daysBetween counts days there.
        final DateFormat defaultDateFormat = android.text.format.DateFormat.getDateFormat(ctx);
        defaultDateFormat.setTimeZone(tz);
        final DateFormat defaultTimeFormat = android.text.format.DateFormat.getTimeFormat(ctx);
        defaultTimeFormat.setTimeZone(tz);
        final StringBuilder sb = new StringBuilder();
        final Calendar now = Calendar.getInstance();
        Calendar calendar = null;
        if (date.getTime() > 0) {
            calendar = Calendar.getInstance();
            calendar.setTime(date);
        }
        sb.append(AppUtils.formatRelative(ctx, calendar != null ? AppUtils
                        .daysBetween(calendar, now) : Integer.MAX_VALUE, calendar,
                Locale.getDefault(), defaultDateFormat));
        if (calendar != null) {
            sb.append(" ");
            sb.append(defaultTimeFormat.format(calendar.getTime()));
        }
        return sb.toString();
    }

    /**
     * Builds a start-to-end text joined by a dash. If the end's relative date text equals the
     * start's, it is left out, so only the end time follows the dash.
     */
    public String formatPeriod(Context ctx, boolean fat, TimeZone timeZone) {
        final TimeZone tz = timeZone == null ? TimeZone.getDefault() : timeZone;
        final DateFormat defaultDateFormat = android.text.format.DateFormat.getDateFormat(ctx);
        defaultDateFormat.setTimeZone(tz);
        final DateFormat defaultTimeFormat = android.text.format.DateFormat.getTimeFormat(ctx);
        defaultTimeFormat.setTimeZone(tz);
        final StringBuilder sb = new StringBuilder();
        final Calendar now = Calendar.getInstance();

        Calendar fromCalendar = null;
        if (this.validFrom != null && this.validFrom.getTime() > 0) {
            fromCalendar = Calendar.getInstance();
            fromCalendar.setTime(this.validFrom);
        }

        final int daysBetweenValidFromAndNow = fromCalendar != null ? AppUtils
                .daysBetween(fromCalendar, now) : Integer.MAX_VALUE;

        final String s = AppUtils.formatRelative(ctx, daysBetweenValidFromAndNow, fromCalendar,
                Locale.getDefault(), defaultDateFormat);

        // With fat, the whole period is wrapped in italic tags when the start's day count is
        // positive, or in bold tags when the start has already begun. A missing start gives
        // Integer.MAX_VALUE, which is positive, so it is italic.
        if (fat) {
            if (daysBetweenValidFromAndNow > 0) {
                sb.append("<i>");
            } else {
                if (fromCalendar != null && !fromCalendar.after(now)) {
                    sb.append("<b>");
                }
            }
        }
        sb.append(s);
        if (fromCalendar != null) {
            sb.append(" ");
            sb.append(defaultTimeFormat.format(fromCalendar.getTime()));
        }
        sb.append(" - ");

        Calendar toCalendar = null;
        if (this.validTo != null && this.validTo.getTime() > 0) {
            toCalendar = Calendar.getInstance();
            toCalendar.setTime(this.validTo);
        }

        final int daysBetweenValidToAndNow = toCalendar != null ? AppUtils
                .daysBetween(toCalendar, now) : Integer.MAX_VALUE;
        final String t = AppUtils.formatRelative(ctx, daysBetweenValidToAndNow, toCalendar,
                Locale.getDefault(), defaultDateFormat);

        // The formatted labels are compared, not the dates, to decide whether the end's date is
        // shown.
        if (!t.equals(s)) {
            sb.append(t);
        }
        if (toCalendar != null) {
            if (!t.equals(s)) {
                sb.append(" ");
            }
            sb.append(defaultTimeFormat.format(toCalendar.getTime()));
        }
        // The tests repeat the opening ones with the same now, so each opening tag gets its
        // matching closing tag.
        if (fat) {
            if (daysBetweenValidFromAndNow > 0) {
                sb.append("</i>");
            } else {
                if (fromCalendar != null && !fromCalendar.after(now)) {
                    sb.append("</b>");
                }
            }
        }
        return sb.toString();
    }

    public String describeGeo(Context ctx) {
        // null, empty and "0" return null. "-1" selects warning_geo_sea. Other values use
        // warning_geo_under if they contain a minus sign and warning_geo_over otherwise.
        if (geoType != null && geoType.length() > 0 && !geoType.equals("0")) {
            try {
                // The over field is read first, so a missing warning_geo_over resource throws even
                // in the sea case.
                final Field over = R.string.class.getField("warning_geo_over");

                if (geoType.equals("-1")) {
                    final Field sea = R.string.class.getField("warning_geo_sea");
                    return ctx.getString(sea.getInt(null));
                } else {
                    final String key = ctx.getString((geoType.contains("-")
                            ? R.string.class.getField("warning_geo_under") : over).getInt(null));
                    final String m = ctx.getString(R.string.unit_m);
                    // The resource text is used as a format string, with the absolute value
                    // rounded by "#0" and the metre unit as its arguments; for example, "-350.6"
                    // gives 351 with the under text.
                    final String amsl = String.format(key, new DecimalFormat("#0").format(Math
                            .abs(Double.parseDouble(geoType))), m);
                    return amsl;
                }
            } catch (Exception e) {
                // Any failure, including a missing resource field or a non-numeric geoType from
                // parseDouble, is rethrown as an unchecked exception that includes the geoType.
                throw new IllegalStateException("exception when handling geoType: " + geoType, e);
            }
        } else {
            return null;
        }
    }

    public String describeType(Context ctx) {
        // A negative severity stops here and returns the fixed no-warning text.
        if (severity < 0) {
            return ctx.getString(R.string.weather_warnings_nope);
        }
        String severityName = "";
        // Severities 0 and 1 get no suffix. From 2 up, the name comes from resource severity_N,
        // lowercased. A missing resource is only logged and leaves the suffix empty.
        if (severity >= 2) {
            try {
                final Field field = R.string.class.getField("severity_" + severity);
                severityName = ctx.getString(field.getInt(null)).toLowerCase();
            } catch (Exception e) {
                ErrorReporter.getInstance().logError(new IllegalStateException(
                        "not found severity_" + severity, e));
            }
        }
        // type_null is the fallback when no type_ resource exists for weatherType; the lookup
        // failure is logged, and text is still returned.
        int typeName = R.string.type_null;
        try {
            final Field field = R.string.class.getField("type_" + weatherType);
            typeName = field.getInt(null);
        } catch (Exception e) {
            ErrorReporter.getInstance().logError(new IllegalStateException(
                    "not found type_" + weatherType, e));
        }
        String result = ctx.getString(typeName);

        // The result is the type text followed by the lowercased severity name in parentheses, or
        // the type text alone.
        if (!severityName.equals("")) {
            result += " (" + severityName + ")";
        }
        return result;
    }

}
