/*
 * Converts a weekday setting between its int bit mask, seven Monday-first flags and localized day
 * names, and edits it in a multi-choice dialog.
 */
package unnamed;

import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

import de.syrero.android.core.config.IntegerDialogPreference;

import java.text.DateFormatSymbols;
import java.util.Calendar;

/**
 * The weekdays setting: an int bit mask, bit 0 Monday ... bit 6 Sunday (127 = every day).
 */
public class WeekdayUtils extends BaseDialogFragment {

    /**
     * The days of a mask.
     * @param mask the setting
     * @return seven flags, Monday first
     */
    public static boolean[] toDays(final int mask) {
        boolean[] days = new boolean[7];
        for (int i = 0; i < 7; i++) {
            // Bit i sets day i, so mask 5 gives Monday and Wednesday; bits above 6 are ignored.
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

    /**
     * Shared with the click listener, which updates it in place; it is read back when the dialog
     * closes.
     */
    public boolean[] checkedDays;

    /**
     * The day names, Monday first.
     * @param full the full names, else the short ones
     * @return seven names
     */
    public static String[] getDayNames(final boolean full) {
        DateFormatSymbols symbols = DateFormatSymbols.getInstance();
        // These arrays are indexed by Calendar constants from SUNDAY (1) to SATURDAY (7).
        String[] names = full ? symbols.getWeekdays() : symbols.getShortWeekdays();
        String[] days = new String[7];
        for (int i = 0; i < 7; i++) {
            // Shifts to Monday first: i 0 gives index 2 (Monday) and i 6 gives index 1 (Sunday).
            days[i] = names[(i + 1) % 7 + Calendar.SUNDAY];
        }
        return days;
    }

    /**
     * Shows the chosen days as the preference's summary.
     * @param preference the weekdays preference
     */
    public static void updateSummary(final IntegerDialogPreference preference) {
        boolean[] days = toDays(preference.getValue());
        String[] names = getDayNames(false);
        StringBuilder summary = new StringBuilder();
        for (int i = 0; i < 7; i++) {
            if (days[i]) {
                // Short names joined with commas; mask 0 gives an empty summary.
                summary.append(summary.length() == 0 ? "" : ", ").append(names[i]);
            }
        }
        preference.setSummary(summary.toString());
    }

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        super.onPrepareDialogBuilder(builder);
        Bundle args = getArguments();
        // The icon is set only when an "icon" argument other than 0 is given.
        if (args != null && args.getInt("icon", 0) != 0) {
            builder.setIcon(args.getInt("icon"));
        }
        // Read anew each time the dialog is built, so unsaved ticks from an earlier opening do not
        // carry over.
        checkedDays = toDays(((IntegerDialogPreference) getPreference()).getValue());
        builder.setMultiChoiceItems(getDayNames(true), checkedDays, new DialogInterface.OnMultiChoiceClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                checkedDays[which] = isChecked;
            }
        });
    }

    @Override
    public void onDialogClosed(final boolean positiveResult) {
        if (positiveResult) {
            // Rebuilds the mask from the flags, so Monday and Sunday give 65; a cancelled dialog
            // keeps the stored value.
            int mask = 0;
            for (int i = 0; i < 7; i++) {
                if (checkedDays[i]) {
                    mask |= 1 << i;
                }
            }
            IntegerDialogPreference preference = (IntegerDialogPreference) getPreference();
            preference.setValue(mask);
            preference.persistValue();
        }
    }
}
