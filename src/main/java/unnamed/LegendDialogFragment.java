/*
 * Shows a fixed legend in a dialog built from an inflated layout, with a title and one button that
 * only closes it.
 */
package unnamed;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import de.syrero.unwetter.gm.R;

/**
 * The legend of the warning colours: one row per warning level, its colour beside its meaning.
 */
public class LegendDialogFragment extends DialogFragment {

    /**
     * Takes no arguments, so the fragment keeps no state that has to survive being recreated.
     */
    public static LegendDialogFragment newInstance() {
        return new LegendDialogFragment();
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The layout is inflated with no parent because the dialog supplies the container. The
        // null listener means OK just dismisses.
        return new MaterialAlertDialogBuilder(requireContext())
                .setTitle(R.string.legend_title)
                .setView(requireActivity().getLayoutInflater().inflate(R.layout.legend_dialog, null))
                .setNeutralButton(android.R.string.ok, null)
                .create();
    }
}
