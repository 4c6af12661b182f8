/*
 * Maps warning severity codes to ordered levels, colors and header drawables. Warnings arrive as
 * JSON objects whose "severity" code and "cancellation" flag are resolved by fromSeverity, and a
 * true cancellation overrides the code. maxSeverity and maxColorOfWarnings pick the highest result
 * through COMPARATOR, which orders by level. getColor loads a constant's color resource and caches
 * it on that shared constant under the constant's lock. The nested comparators order map regions
 * by z-index and warning JSON by validity times.
 */
package unnamed;

import de.syrero.unwetter.gm.R;
import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each constant holds a color resource id, a level used for ordering and an ARGB color. cachedColor 0
 * means the color is not loaded yet.
 */
public enum Severity
{
    /**
     * Levels rise in declaration order: −1, 0, 1, 3, 7, 8, 9. TRANSPARENT, NONE and FADED_GREEN
     * have argb 0, and TRANSPARENT also has colorRes 0.
     */
    TRANSPARENT(0, -1, 0),    NONE(R.color.severity_none, 0, 0),    FADED_GREEN(R.color.severity_faded_green, 1, 0),    YELLOW(R.color.severity_yellow, 3, -256),    ORANGE(R.color.severity_orange, 7, -23296),    RED(R.color.severity_red, 8, -65536),    PURPLE(R.color.severity_purple, 9, -8388480);
    /**
     * Assigned in the static block below. That block runs after all constants are constructed, so
     * no constructor may use it.
     */
    public static final SeverityComparator COMPARATOR;
    public int level;
    public int colorRes;
    /**
     * Mutable state on a process-wide constant. Only the synchronized getColor reads and writes
     * it.
     */
    public int cachedColor;
    public int argb;

    private Severity(final int colorRes, final int level, final int argb) {
        this.cachedColor = 0;
        this.colorRes = colorRes;
        this.level = level;
        this.argb = argb;
    }
    
    /**
     * Returns a new array each call, in ascending level order.
     */
    public static Severity[] allValues() {
        return new Severity[] { Severity.TRANSPARENT, Severity.NONE, Severity.FADED_GREEN, Severity.YELLOW, Severity.ORANGE, Severity.RED, Severity.PURPLE };
    }
    
    public static int getColorRes(final Severity severity) {
        return severity.colorRes;
    }
    
    public static int getLevel(final Severity severity) {
        return severity.level;
    }

    public synchronized int getArgb() {
        return this.argb;
    }

    static {
        COMPARATOR = new SeverityComparator();
    }
    
    public static Severity fromSeverity(final String s) {
        // Null input throws NullPointerException here, before the switch.
        s.getClass();
        // Both "1" and "2" map to YELLOW. "0", codes such as "3", "5" or "7", and any other text
        // map to TRANSPARENT, the lowest level.
        switch (s) {
           case "0":
        {
            return TRANSPARENT;
           }
           case "1":{ return YELLOW;}
           case "2":{ return YELLOW;}
           case "4":{ return ORANGE;}
           case "6":{ return RED;}
           case "8":{ return PURPLE;}
           case "-1":{ return NONE;}
           case "cancellation":{ return FADED_GREEN;}
           default:{ return TRANSPARENT;}
        }
    }
    
    public static int getHeaderDrawable(final Context context, final JSONObject jsonObject) {
        final String severity = jsonObject.optString("severity");
        final String cancellation = jsonObject.optString("cancellation");
        String s;
        // parseBoolean accepts "true" in any letter case. Anything else, including a missing key,
        // leaves the severity code in charge.
        if (cancellation != null && Boolean.parseBoolean(cancellation)) {
            s = "cancellation";
        }
        else {
            s = severity;
        }
        final int level = fromSeverity(s).level;
        try {
            // The drawable is found by field name. For example, severity "6" gives RED, level 8,
            // and the field widget_shape_header_8. For level −1 the name contains '-', which no
            // Java field name can, so TRANSPARENT always reaches the catch.
            return R.drawable.class.getField("widget_shape_header_" + level).getInt(null);
        }
        catch (Exception ex) {
            // The helper always throws, with the reflection error as cause. The return 0 below
            // exists only because Java cannot see that.
            StateFailureWithCause.throwIllegalStateWithCause("didn't find R.drawable.widget_shape_header_", level, ex);
            return 0;
        }
    }
    
    
    public static int getHeaderSoloDrawable(final Context context, final JSONObject jsonObject) {
        final String severity = jsonObject.optString("severity");
        final String cancellation = jsonObject.optString("cancellation");
        String s;
        if (cancellation != null && Boolean.parseBoolean(cancellation)) {
            s = "cancellation";
        }
        else {
            s = severity;
        }
        final int level = fromSeverity(s).level;
        try {
            // Same lookup as getHeaderDrawable but with the solo prefix, so level −1 again always
            // ends in IllegalStateException.
            return R.drawable.class.getField("widget_shape_header_solo_" + level).getInt(null);
        }
        catch (Exception ex) {
            StateFailureWithCause.throwIllegalStateWithCause("didn't find R.drawable.widget_shape_header_solo_", level, ex);
            return 0;
        }
    }

    /**
     * Returns the ARGB color, not the level, of the resolved severity.
     */
    public static int argbOf(final String severity, final String cancellation) {
        String s3;
        // Examples: ("4", "false") gives ORANGE, -23296. ("8", "true") gives FADED_GREEN, 0,
        // because the cancellation wins.
        if (cancellation != null && Boolean.parseBoolean(cancellation)) {
            s3 = "cancellation";
        }
        else {
            s3 = severity;
        }
        return fromSeverity(s3).getArgb();
    }


    public static Severity maxSeverity(final List<JSONObject> list) {
        if (list.size() == 0) {
            // An empty list gives NONE (level 0). A non-empty list of only unknown codes gives
            // TRANSPARENT (level −1), which ranks below NONE.
            return NONE;
        }
        final ArrayList<Severity> severities = new ArrayList<Severity>();
        for (int i = 0; i < list.size(); ++i) {
            final JSONObject jsonObject = list.get(i);
            final String severity = jsonObject.optString("severity");
            final String cancellation = jsonObject.optString("cancellation");
            String s;
            if (cancellation != null && Boolean.parseBoolean(cancellation)) {
                s = "cancellation";
            }
            else {
                s = severity;
            }
            severities.add(fromSeverity(s));
        }
        // Example: codes "2", "6" and a cancelled warning resolve to YELLOW 3, RED 8 and
        // FADED_GREEN 1, so the result is RED.
        return Collections.max(severities, Severity.COMPARATOR);
    }
    

    public static int maxColorOfWarnings(final Resources resources, final JSONArray array) {
        final ArrayList list = new ArrayList();
        int i = 0;
        while (true) {
            try {
                // The loop collects one Severity per element and advances i only after a
                // successful parse.
                if (i < array.length()) {
                    final JSONObject jsonObject = array.getJSONObject(i);
                    final String severity = jsonObject.optString("severity");
                    final String cancellation = jsonObject.optString("cancellation");
                    String s;
                    if (cancellation != null && Boolean.parseBoolean(cancellation)) {
                        s = "cancellation";
                    }
                    else {
                        s = severity;
                    }
                    list.add(fromSeverity(s));
                    ++i;
                    continue;
                }
                // array must be non-empty, because Collections.max on an empty list throws
                // NoSuchElementException, which the catch does not cover.
                return ((Severity)Collections.max(list, Severity.COMPARATOR)).getColor(resources);
            }
            catch (JSONException ex) {
                ErrorLogger.log("Exception occurred when parsing warning", ex);
                // An element that is not a JSONObject stops the scan. The error is logged and 0 is
                // returned.
                return 0;
            }
        }
    }


    public synchronized int getColor(final Resources resources) {
        if (this == Severity.TRANSPARENT) {
            // TRANSPARENT's colorRes is 0, so its color is 0 without any resource lookup.
            return Severity.TRANSPARENT.colorRes;
        }
        int color = this.cachedColor;
        // A color that really is 0 is indistinguishable from "not loaded", so it is fetched from
        // resources on every call.
        if (color == 0) {
            try {
                color = resources.getColor(this.colorRes);
                this.cachedColor = color;
            }
            catch (Resources.NotFoundException ex) {
                Log.w("Unwetter", "color " + this.colorRes + " not found");
                // A missing resource gives 0 and is not cached, so the next call tries the lookup
                // again.
                return Severity.TRANSPARENT.colorRes;
            }
        }
        return color;
    }

    public static class AlertComparator implements Comparator<RegionData>
    {
        @Override
        public int compare(RegionData region, RegionData other) {
            // The subtraction is other minus region, so a higher z-index sorts first.
            int n = (int)(other.getZIndex() - region.getZIndex());
            if (n == 0) {
                if (region.equals(other)) {
                    return 0;
                }
                // Equal z-index but unequal regions fall back to regionId in natural order.
                n = region.getRegionId().compareTo(other.getRegionId());
            }
            return n;
        }
    }

    public static class ValidityComparator implements Comparator<JSONObject>
    {
        // ordered by validFrom, then published, then validTo, then severity (cancellations last)
        @Override
        public int compare(final JSONObject warning, final JSONObject other) {
            long value = warning.optLong("validFrom");
            long otherValue = other.optLong("validFrom");
            // Keys are compared in stages, and each later stage runs only while the current values
            // are still equal. A missing validFrom reads as 0.
            if (value == otherValue) {
                final String published = warning.optString("published");
                if (published != null && !published.equals("")) {
                    // A non-empty published value must be numeric, or Long.parseLong throws
                    // NumberFormatException. An empty or missing value counts as 0 and sorts
                    // first.
                    value = Long.parseLong(published);
                }
                else {
                    value = 0L;
                }
                final String otherPublished = other.optString("published");
                if (otherPublished != null && !otherPublished.equals("")) {
                    otherValue = Long.parseLong(otherPublished);
                }
                else {
                    otherValue = 0L;
                }
            }
            if (value == otherValue) {
                if (warning.has("validTo")) {
                    value = warning.optLong("validTo");
                }
                else {
                    // No validTo counts as Long.MAX_VALUE, so a warning without an end sorts after
                    // one that has an end.
                    value = Long.MAX_VALUE;
                }
                if (other.has("validTo")) {
                    otherValue = other.optLong("validTo");
                }
                else {
                    otherValue = Long.MAX_VALUE;
                }
            }
            if (value == otherValue) {
                if (Boolean.parseBoolean(warning.optString("cancellation"))) {
                    // A cancellation counts as Long.MAX_VALUE, after every numeric severity.
                    // Severity codes compare numerically, not by enum level, and a non-numeric
                    // code throws NumberFormatException.
                    value = Long.MAX_VALUE;
                }
                else {
                    final String severity = warning.optString("severity");
                    if (severity != null && !severity.equals("")) {
                        value = Integer.parseInt(severity);
                    }
                    else {
                        value = 0L;
                    }
                }
                if (Boolean.parseBoolean(other.optString("cancellation"))) {
                    otherValue = Long.MAX_VALUE;
                }
                else {
                    final String otherSeverity = other.optString("severity");
                    if (otherSeverity != null && !otherSeverity.equals("")) {
                        otherValue = Integer.parseInt(otherSeverity);
                    }
                    else {
                        otherValue = 0L;
                    }
                }
            }
            // Long.compare avoids the overflow that subtracting MAX_VALUE would cause. Example:
            // equal times, severity "4" against "6", gives −1.
            return Long.compare(value, otherValue);
        }
    }

    public static class SeverityComparator implements Comparator<Severity>
    {
        @Override
        public int compare(final Severity s1, final Severity s2) {
            // Levels range from −1 to 9, so the difference cannot overflow.
            int n = Severity.getLevel(s1) - Severity.getLevel(s2);
            if (n == 0) {
                if (s1.equals(s2)) {
                    return 0;
                }
                // Reached only by two distinct constants with equal levels, and the levels
                // declared above are all distinct.
                n = Severity.getColorRes(s1) - Severity.getColorRes(s2);
            }
            return n;
        }
    }

}
