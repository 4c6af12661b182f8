/*
 * Static helpers that turn a warning's JSON fields into the texts shown for it: whether it is in
 * force, its title, area, certainty and time. Type labels come from string resources named after
 * the type id. The search tries ever shorter prefixes of an underscore-separated id until one
 * exists. getTitle and getLabelResId share that search; one returns the text, the other the
 * resource id. Times are read as epoch milliseconds and formatted with DateUtils in the device's
 * locale and time zone.
 */
package de.syrero.unwetter.gm.util;

import android.content.Context;
import android.text.format.DateUtils;

import de.syrero.unwetter.gm.R;

import org.json.JSONObject;

import java.util.Calendar;

/**
 * The texts of one warning as its page and the widget show them.
 */
public class WarningPageFragment {

    /**
     * is the warning in force at a time?
     * @param now the time
     * @param w the warning (validFrom, validTo in ms; 0 or absent = open)
     * @return true if so
     */
    public static boolean isActive(final Calendar now, final JSONObject w) {
        long time = now.getTimeInMillis();
        long from = w.optLong("validFrom", 0);
        long to = w.optLong("validTo", 0);
        // From is inclusive and to is exclusive, and a to of 0 means no end. With from 1000 and to
        // 2000, time 1000 is active and 2000 is not. A warning without validFrom counts as started
        // at 0.
        return from <= time && (to <= 0 || time < to);
    }

    /**
     * the title: the label of the warning type (string "warning_type_<id>"), else its group's, else a
     * plain "warning".
     * @param context the context
     * @param w the warning
     * @return the title
     */
    public static String getTitle(final Context context, final JSONObject w) {
        String typeId = w.optString("warningTypeId");
        // For "12_1_5" it tries warning_type_12_1_5, then warning_type_12_1, then warning_type_12.
        // An empty or absent type skips the loop and goes straight to the unknown label.
        while (typeId.length() > 0) {
            // getIdentifier returns 0 when no such string exists.
            int id = context.getResources().getIdentifier("warning_type_" + typeId, "string", context.getPackageName());
            if (id != 0) {
                return context.getString(id);
            }
            int cut = typeId.lastIndexOf('_');
            typeId = cut < 0 ? "" : typeId.substring(0, cut);
        }
        return context.getString(R.string.warning_type_unknown);
    }

    /**
     * the area a warning covers.
     * @param geoType the warning's geoType ("1" = part of the region)
     * @param context the context
     * @return the text, "" for the whole region
     */
    public static String getGeoText(final String geoType, final Context context) {
        // Only "1" gives the partial-area text; null and any other value give "".
        return "1".equals(geoType) ? context.getString(R.string.warning_geo_part) : "";
    }

    /**
     * the certainty (1 observed ... 4 unlikely), or "cancelled".
     * @param context the context
     * @param certainty the certainty
     * @param cancellation "true" for a cancellation
     * @return the text, "" if unknown
     */
    public static String getCertaintyText(final Context context, final String certainty, final String cancellation) {
        // A cancellation wins over certainty. parseBoolean is true only for "true" in any case,
        // and false for null.
        if (Boolean.parseBoolean(cancellation)) {
            return context.getString(R.string.warning_cancelled);
        }
        String[] texts = context.getResources().getStringArray(R.array.warning_certainties);
        try {
            // Certainty "2" reads element 1. "0", a number past the array, a non-number or null
            // all give "".
            int i = Integer.parseInt(certainty) - 1;
            return i >= 0 && i < texts.length ? texts[i] : "";
        } catch (NumberFormatException e) {
            return "";
        }
    }

    /**
     * the time of the warning.
     * @param context the context
     * @param w the warning
     * @param fromTill true for "from - till", false for the publication time
     * @return the text
     */
    public static String getTimeText(final Context context, final JSONObject w, final boolean fromTill) {
        int flags = DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL;
        if (!fromTill) {
            // A missing published time formats 0, the start of the epoch.
            return context.getString(R.string.warning_published, DateUtils.formatDateTime(context, w.optLong("published"), flags));
        }
        long to = w.optLong("validTo", 0);
        // A missing validFrom falls back to the published time, and then to 0.
        String from = DateUtils.formatDateTime(context, w.optLong("validFrom", w.optLong("published")), flags);
        // A missing end gives the text with the start time only.
        return to <= 0 ? context.getString(R.string.warning_from, from)
                : context.getString(R.string.warning_from_till, from, DateUtils.formatDateTime(context, to, flags));
    }

    /**
     * the label of a warning type: string "warning_type_<id>", else its group's, else a plain "warning".
     * @param context the context
     * @param typeId the type, like "12_1_5"
     * @return the string resource id
     */
    public static int getLabelResId(final Context context, final String typeId) {
        String id = typeId;
        // Same search as getTitle; a null typeId throws NullPointerException on length.
        while (id.length() > 0) {
            int resId = context.getResources().getIdentifier("warning_type_" + id, "string", context.getPackageName());
            if (resId != 0) {
                return resId;
            }
            int cut = id.lastIndexOf('_');
            id = cut < 0 ? "" : id.substring(0, cut);
        }
        return R.string.warning_type_unknown;
    }
}
