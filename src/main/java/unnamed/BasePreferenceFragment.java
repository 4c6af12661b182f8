/*
 * Replaces the preference dialog lookup of PreferenceFragmentCompat. The preference is first
 * offered to callback handlers. When none claims it, the fragment opens this app's own dialog
 * fragment for edit-text, list and multi-select list preferences, with the dialog targeted back at
 * this fragment.
 */
package unnamed;

import android.annotation.SuppressLint;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.MultiSelectListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

public abstract class BasePreferenceFragment extends PreferenceFragmentCompat {
	private static final String DIALOG_FRAGMENT_TAG = "androidx.preference.PreferenceFragment.DIALOG";

	// Shows this app's own dialog fragments for the built-in preference types
	// when no callback handled the preference.
	@SuppressLint("RestrictedApi")
	@Override
	public void onDisplayPreferenceDialog(@NonNull final Preference pref)
	{
		// Handlers are asked in this order: the callback fragment, this fragment and each of its
		// ancestors, the context, then the activity. The first one to return true ends the search.
		boolean handled = false;
		if (getCallbackFragment() instanceof OnPreferenceDisplayDialogCallback) {
			handled = ((OnPreferenceDisplayDialogCallback) getCallbackFragment()).onPreferenceDisplayDialog(this, pref);
		}
		Fragment fragment = this;
		while (!handled && fragment != null) {
			if (fragment instanceof OnPreferenceDisplayDialogCallback) {
				handled = ((OnPreferenceDisplayDialogCallback) fragment).onPreferenceDisplayDialog(this, pref);
			}
			fragment = fragment.getParentFragment();
		}
		if (!handled && getContext() instanceof OnPreferenceDisplayDialogCallback) {
			handled = ((OnPreferenceDisplayDialogCallback) getContext()).onPreferenceDisplayDialog(this, pref);
		}
		if (!handled && getActivity() instanceof OnPreferenceDisplayDialogCallback) {
			handled = ((OnPreferenceDisplayDialogCallback) getActivity()).onPreferenceDisplayDialog(this, pref);
		}
		if (handled) {
			return;
		}
		// A fragment already registered under the shared tag stops a second dialog from being
		// shown over it.
		final FragmentManager fm = getParentFragmentManager();
		if (fm.findFragmentByTag(DIALOG_FRAGMENT_TAG) != null) {
			return;
		}
		BaseDialogFragment dialog;
		if (pref instanceof EditTextPreference) {
			dialog = EditTextPreferenceDialog.newInstance(pref.getKey());
		}
		else if (pref instanceof ListPreference) {
			dialog = ListPreferenceDialog.newInstance(pref.getKey());
		}
		else if (pref instanceof MultiSelectListPreference) {
			dialog = MultiSelectListPreferenceDialog.newInstance(pref.getKey());
		}
		else {
			// Only reached when no handler above claimed a preference of another type; the problem
			// is reported through ErrorHelper.fail and no dialog is shown.
			ErrorHelper.fail("Cannot display dialog for an unknown Preference type: ",
			                 pref.getClass().getSimpleName(),
			                 ". Make sure to implement onPreferenceDisplayDialog() to handle displaying a custom dialog for this Preference.");
			return;
		}
		// The dialog receives only the preference key; setTargetFragment ties it to this fragment
		// with request code 0.
		dialog.setTargetFragment(this, 0);
		dialog.show(getParentFragmentManager(), DIALOG_FRAGMENT_TAG);
	}
}
