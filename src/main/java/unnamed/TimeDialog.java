/*
 * Edits a minutes-since-midnight value in a TimePicker and stores it only when the dialog closes
 * with OK.
 */
package unnamed;

import android.content.Context;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.TimePicker;

import de.syrero.android.core.config.TimeDialogPreference;

/**
 * The dialog of a TimeDialogPreference (argument "key"): OK stores the picked time in minutes.
 */
public class TimeDialog extends BaseDialogFragment {
    public TimePicker picker;

    @Override
    protected View onCreateDialogView(Context context) {
        picker = new TimePicker(context);
        // The 12- or 24-hour display follows the system setting.
        picker.setIs24HourView(DateFormat.is24HourFormat(context));
        return picker;
    }

    @Override
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);
        int value = ((TimeDialogPreference) getPreference()).getValue();
        // The stored value is minutes since midnight, so 450 shows as 7:30.
        picker.setHour(value / 60);
        picker.setMinute(value % 60);
    }

    @Override
    public void onDialogClosed(boolean positiveResult) {
        if (positiveResult) {
            TimeDialogPreference preference = (TimeDialogPreference) getPreference();
            // Converted back to minutes, 7:30 gives 450; a cancelled dialog stores nothing.
            preference.setValue(picker.getHour() * 60 + picker.getMinute());
            preference.persistValue();
        }
    }
}
