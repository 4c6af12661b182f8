/*
 * Asks for location permission in a dialog whose image, texts and colours come from the fragment
 * arguments. Allow routes the system request through the parent fragment if there is one,
 * otherwise through the activity. Manual and abort look up the callback at click time, first on
 * the parent fragment and then on the activity.
 */
package unnamed;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import de.syrero.unwetter.gm.R;

/**
 * Explains why the location is needed and asks for the permission (request code 1122) through its
 * host, the parent fragment or else the activity; "manual" and "abort" go to the host's callback.
 * Arguments: "resMotivation" (string), "colorMotivation" (color), "colorSmall" (hex color),
 * "resImage" and "resIcon" (drawables).
 */
public class LocationPermissionDialog extends DialogFragment {

    /**
     * Implemented by the host that shows this dialog, which is either the parent fragment or the
     * activity.
     */
    public interface PermissionCallback {
        void onManual();

        void onAbort(boolean alternateMaps);
    }

    /**
     * An empty public constructor, which the fragment framework needs to recreate the dialog.
     */
    public LocationPermissionDialog() {
    }

    /**
     * A parent fragment that implements the callback wins. Otherwise the activity is used, and if
     * neither implements it the result is null. Looking the host up on each click means a
     * recreated host is still found.
     */
    private PermissionCallback getCallback() {
        Fragment parent = getParentFragment();
        if (parent instanceof PermissionCallback) {
            return (PermissionCallback) parent;
        }
        return getActivity() instanceof PermissionCallback ? (PermissionCallback) getActivity() : null;
    }

    /**
     * With a parent fragment, the request goes through that fragment so the permission result
     * reaches it rather than the activity.
     */
    private void requestPermission() {
        Fragment parent = getParentFragment();
        if (parent != null) {
            LocationPermissions.requestLocationPermissions(parent);
        } else {
            LocationPermissions.requestLocationPermissions(requireActivity());
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // requireArguments throws if no arguments were set. Any int argument that is missing reads
        // as 0.
        Bundle args = requireArguments();
        View view = requireActivity().getLayoutInflater().inflate(R.layout.dialog_location_permission, null);

        ImageView image = view.findViewById(R.id.permissionImage);
        image.setImageResource(args.getInt("resImage"));

        TextView motivation = view.findViewById(R.id.permissionMotivation);
        motivation.setText(args.getInt("resMotivation"));
        motivation.setTextColor(args.getInt("colorMotivation"));

        TextView small = view.findViewById(R.id.permissionSmall);
        // colorSmall is optional. When it is given, parseColor throws on a string it cannot read.
        if (args.getString("colorSmall") != null) {
            small.setTextColor(android.graphics.Color.parseColor(args.getString("colorSmall")));
        }

        return new AlertDialog.Builder(requireContext())
                .setIcon(args.getInt("resIcon"))
                .setTitle(R.string.permission_dialog_title)
                .setView(view)
                .setPositiveButton(R.string.permission_dialog_allow, (dialog, which) -> requestPermission())
                .setNeutralButton(R.string.permission_dialog_manual, (dialog, which) -> {
                    // Both manual and abort do nothing beyond closing the dialog when no host
                    // implements the callback.
                    PermissionCallback callback = getCallback();
                    if (callback != null) {
                        callback.onManual();
                    }
                })
                .setNegativeButton(R.string.permission_dialog_abort, (dialog, which) -> {
                    PermissionCallback callback = getCallback();
                    if (callback != null) {
                        // This dialog always passes false.
                        callback.onAbort(false);
                    }
                })
                .create();
    }
}
