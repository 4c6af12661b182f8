/*
 * Handles the notification step. When its checkbox (item 1) is checked and the notification
 * permission is not held, accepting prompts for the permission or, after repeated prompts, opens
 * the app settings, both with the request code that the fragment handles. Otherwise it stores the
 * choice, enables Firebase Messaging auto-initialization and moves on to step 3. The fragment
 * re-runs onAccept when the permission turns out granted.
 */
package unnamed;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.provider.Settings;

import androidx.fragment.app.FragmentActivity;

import com.google.firebase.messaging.FirebaseMessaging;

import java.util.List;

public class NotificationConsentItem extends WizardFragment.ListStep {
    private final PrivacyConsentFragment fragment;

    public NotificationConsentItem(PrivacyConsentFragment fragment, int drawableId, int title, int okStringId, List<WizardFragment.Item> items) {
        fragment.super(drawableId, title, okStringId, items);

        this.fragment = fragment;
    }

    @Override
    public void onAccept(boolean animate) {
        Context context = fragment.getActivity();
        WizardFragment.CheckItem noti = (WizardFragment.CheckItem) items.get(1);

        if(noti.checkBox.isChecked() && !PermissionUtils.hasPermission(context, Manifest.permission.POST_NOTIFICATIONS)) {
            // The same limit as the location step applies: values 0 to 2 prompt and increment, and
            // 3 or more open the settings screen.
            int requested = fragment.prefs.getInt("notificationPermissionRequested2", 0);

            // after repeated denials only the app settings can grant the permission
            if(requested > 2) {
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                intent.setData(Uri.fromParts("package", context.getPackageName(), null));

                fragment.startActivityForResult(intent, 522111);
            } else {
                fragment.requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 522111);

                fragment.prefs.edit().putInt("notificationPermissionRequested2", requested + 1).apply();
            }

            return;
        }

        // The counter is left as it is when the box is unchecked, so declining notifications does
        // not reset the prompt count.
        if(noti.checkBox.isChecked())
            fragment.prefs.edit().remove("notificationPermissionRequested2").apply();

        SharedPreferences.Editor editor = fragment.prefs.edit();
        editor.putBoolean("privacyPolicyAlarm", true);
        editor.putBoolean("enable_cb", noti.checkBox.isChecked());
        editor.remove("snoozeHint");
        editor.apply();

        FirebaseMessaging.getInstance().setAutoInitEnabled(true);

        fragment.showStep(3);
    }

    @Override
    public boolean isAccepted() {
        FragmentActivity activity = fragment.getActivity();
        WizardFragment.CheckItem noti = (WizardFragment.CheckItem) items.get(1);

        // An unchecked box needs no permission; a checked one needs it granted at the moment of
        // the check, so a later revocation makes the step unaccepted again.
        return fragment.prefs.getBoolean("privacyPolicyAlarm", false) && (!noti.checkBox.isChecked() || PermissionUtils.hasPermission(activity, Manifest.permission.POST_NOTIFICATIONS));
    }
}
