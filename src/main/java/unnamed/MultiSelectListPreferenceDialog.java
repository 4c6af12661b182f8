/*
 * Shows a MultiSelectListPreference's entries as checkboxes over a working copy of its values. The
 * copy changes as boxes are ticked. Only a positive close hands the copy to the change listener
 * and, if accepted, stores it.
 */
package unnamed;

import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.MultiSelectListPreference;

import java.util.HashSet;
import java.util.Set;

/**
 * The dialog of a MultiSelectListPreference: OK stores the checked values.
 */
public class MultiSelectListPreferenceDialog extends BaseDialogFragment {
    /**
     * Working copy that is replaced each time the dialog is prepared.
     */
    public Set<String> values = new HashSet<>();

    public static MultiSelectListPreferenceDialog newInstance(String key) {
        MultiSelectListPreferenceDialog fragment = new MultiSelectListPreferenceDialog();
        Bundle b = new Bundle(1);
        b.putString(ARG_KEY, key);
        fragment.setArguments(b);
        return fragment;
    }

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        super.onPrepareDialogBuilder(builder);
        MultiSelectListPreference preference = (MultiSelectListPreference) getPreference();
        final CharSequence[] entryValues = preference.getEntryValues();
        // Copying means ticks leave the preference's own set untouched until OK, and a cancel
        // simply discards them.
        values = new HashSet<>(preference.getValues());
        // Checked states are aligned by index with the entry values, which must line up with the
        // entries shown.
        boolean[] checked = new boolean[entryValues.length];
        for (int i = 0; i < entryValues.length; i++) {
            checked[i] = values.contains(entryValues[i].toString());
        }
        builder.setMultiChoiceItems(preference.getEntries(), checked, new DialogInterface.OnMultiChoiceClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                if (isChecked) {
                    values.add(entryValues[which].toString());
                } else {
                    values.remove(entryValues[which].toString());
                }
            }
        });
    }

    @Override
    public void onDialogClosed(boolean positiveResult) {
        MultiSelectListPreference preference = (MultiSelectListPreference) getPreference();
        // The listener receives the working set itself, and setValues runs only when the listener
        // accepts it.
        if (positiveResult && preference.callChangeListener(values)) {
            preference.setValues(values);
        }
    }
}
