package unnamed;

import androidx.preference.PreferenceDialogFragmentCompat;

/**
 * Base of this app's preference dialogs: the preference is found through the "key" argument and
 * the target fragment; onDialogClosed tells whether the dialog closed with OK.
 */
public abstract class BaseDialogFragment extends PreferenceDialogFragmentCompat {
}
