/*
 * Shows a ListPreference's entries as single-choice items. A tap records the index, reports it as
 * a positive click and dismisses. onDialogClosed then writes the matching entry value, if the
 * preference's change listener allows it.
 */
package unnamed;

import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.ListPreference;

/**
 * The dialog of a ListPreference: a tap on an entry stores its value and closes.
 */
public class ListPreferenceDialog extends BaseDialogFragment {
    /**
     * Index into the entry values, or -1 while nothing is selected.
     */
    public int clickedIndex = -1;

    public static ListPreferenceDialog newInstance(String key) {
        ListPreferenceDialog fragment = new ListPreferenceDialog();
        Bundle b = new Bundle(1);
        b.putString(ARG_KEY, key);
        fragment.setArguments(b);
        return fragment;
    }

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        super.onPrepareDialogBuilder(builder);
        ListPreference preference = (ListPreference) getPreference();
        // findIndexOfValue gives -1 when the value is unset or not among the entry values, and
        // then no item starts checked.
        clickedIndex = preference.findIndexOfValue(preference.getValue());
        builder.setSingleChoiceItems(preference.getEntries(), clickedIndex, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                clickedIndex = which;
                // Reports the tap as a press of the positive button on this fragment, so the close
                // that follows counts as positive.
                ListPreferenceDialog.this.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
                dialog.dismiss();
            }
        });
        // Removes the positive button, since a tap already confirms.
        builder.setPositiveButton(null, null);
    }

    @Override
    public void onDialogClosed(boolean positiveResult) {
        ListPreference preference = (ListPreference) getPreference();
        // The index check keeps the array access in range when no entry was ever chosen.
        if (positiveResult && clickedIndex >= 0) {
            String value = preference.getEntryValues()[clickedIndex].toString();
            if (preference.callChangeListener(value)) {
                preference.setValue(value);
            }
        }
    }
}
