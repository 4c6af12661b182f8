/*
 * Runs the edit dialog of an EditTextPreference: the key is passed in the arguments, the field is
 * filled with the stored text when the view is bound, and OK stores the typed text unless the
 * preference's change listener refuses it.
 */
package unnamed;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import androidx.preference.EditTextPreference;

/**
 * The dialog of an EditTextPreference: OK stores the typed text.
 */
public class EditTextPreferenceDialog extends BaseDialogFragment {
    public EditText editText;

    /**
     * The key travels in the arguments rather than a field, so the system can recreate the
     * fragment with it.
     */
    public static EditTextPreferenceDialog newInstance(String key) {
        EditTextPreferenceDialog fragment = new EditTextPreferenceDialog();
        Bundle b = new Bundle(1);
        b.putString(ARG_KEY, key);
        fragment.setArguments(b);
        return fragment;
    }

    @Override
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);
        // Kept for onDialogClosed; the dialog layout must contain a view with the id
        // android.R.id.edit.
        editText = view.findViewById(android.R.id.edit);
        editText.setText(((EditTextPreference) getPreference()).getText());
    }

    @Override
    public void onDialogClosed(boolean positiveResult) {
        if (positiveResult) {
            EditTextPreference preference = (EditTextPreference) getPreference();
            String value = editText.getText().toString();
            // A change listener that returns false vetoes the value and the old text stays; a
            // cancel never gets this far.
            if (preference.callChangeListener(value)) {
                preference.setText(value);
            }
        }
    }
}
