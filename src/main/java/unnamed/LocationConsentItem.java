/*
 * Handles the location step. Accepting either asks for the location permissions that the checked
 * boxes need or, once they are held, stores the choices and moves on to step 2. Item 1 is the
 * automatic-location checkbox and item 2 the background one; each checked box needs its matching
 * permission, while unchecked boxes need none. A counter in preferences limits the in-app prompts
 * before the user is sent to the app's settings screen, and the fragment turns permission results
 * into checkbox changes.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.provider.Settings;

import androidx.fragment.app.FragmentActivity;

import java.util.List;

public class LocationConsentItem extends WizardFragment.ListStep {
    private final PrivacyConsentFragment fragment;

    public LocationConsentItem(PrivacyConsentFragment fragment, int drawableId, int title, int okStringId, List<WizardFragment.Item> items) {
        fragment.super(drawableId, title, okStringId, items);
        this.fragment = fragment;
    }

    @Override
    public void onAccept(boolean animate) {
        Context context = fragment.getActivity();
        WizardFragment.CheckItem auto = (WizardFragment.CheckItem) items.get(1);
        WizardFragment.CheckItem bg = (WizardFragment.CheckItem) items.get(2);

        // Example: automatic checked with foreground granted, but background checked and not
        // granted, still enters this branch.
        if ((auto.checkBox.isChecked() && !LocationPermissions.hasForegroundPermission(context)) || (bg.checkBox.isChecked() && !LocationPermissions.hasBackgroundPermission(context))) {
            // Stored values 0, 1 and 2 lead to a runtime request and an increment, so from the
            // fourth attempt on (value 3) the app details settings open instead.
            int requested = fragment.prefs.getInt("locationPermissionRequested2", 0);

            // after repeated denials only the app settings can grant the permission
            if (requested > 2) {
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                intent.setData(Uri.fromParts("package", context.getPackageName(), null));

                fragment.startActivityForResult(intent, 1122);
            } else {
                LocationPermissions.requestLocationPermissions(fragment);

                fragment.prefs.edit().putInt("locationPermissionRequested2", requested + 1).apply();
            }

            // Nothing is stored here, so the step stays unaccepted until a later onAccept finds
            // the permissions held.
            return;
        }

        // Once the permissions suffice the counter is reset, so a later denial starts again with
        // in-app prompts.
        fragment.prefs.edit().remove("locationPermissionRequested2").apply();

        SharedPreferences.Editor editor = fragment.prefs.edit();
        editor.putBoolean("privacyPolicyLocation", true);
        editor.putBoolean("location_main_automatic", auto.checkBox.isChecked());
        editor.putBoolean("locationBackground", bg.checkBox.isChecked());
        editor.apply();

        fragment.showStep(2);
    }

    @Override
    public boolean isAccepted() {
        FragmentActivity activity = fragment.getActivity();
        WizardFragment.CheckItem auto = (WizardFragment.CheckItem) items.get(1);
        WizardFragment.CheckItem bg = (WizardFragment.CheckItem) items.get(2);

        return fragment.prefs.getBoolean("privacyPolicyLocation", false) && (!auto.checkBox.isChecked() || LocationPermissions.hasForegroundPermission(activity)) && (!bg.checkBox.isChecked() || LocationPermissions.hasBackgroundPermission(activity));
    }
}
