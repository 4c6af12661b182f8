/*
 * Lets an activity hand the building of a dialog, chosen by an int id, to one of its fragments.
 */
package unnamed;

import android.app.Dialog;

/**
 * A hosted fragment that builds the dialogs its activity is asked for by id.
 */
public interface DialogCreatorFragment {
    Dialog createDialog(int id);
}
