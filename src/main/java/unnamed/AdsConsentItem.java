/*
 * Handles the wizard's ad-consent step in two passes joined by the requested flag. If the fragment
 * reports privacy options as required and the form has not been shown yet, accepting stores the
 * step flag, sets requested and shows the User Messaging Platform consent form. When that form is
 * dismissed while this is still the last step and the step now reports accepted, onAccept runs
 * again and takes the direct path. The direct path stores the personalized-ads checkbox and asks
 * the fragment to finish.
 */
package unnamed;

import android.content.SharedPreferences;
import android.util.Log;

import androidx.annotation.Nullable;

import com.google.android.ump.ConsentForm;
import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;

import java.util.List;

public class AdsConsentItem extends WizardFragment.ListStep {
    private final PrivacyConsentFragment fragment;

    /**
     * Held only in this object, not in preferences, so a new instance shows the consent form again
     * whenever options are required.
     */
    public boolean requested = false;

    public AdsConsentItem(PrivacyConsentFragment fragment, int drawableId, int title, int okStringId, List<WizardFragment.Item> items) {
        fragment.super(drawableId, title, okStringId, items);

        this.fragment = fragment;
    }

    @Override
    public void onAccept(boolean animate) {
        if (requested || !fragment.isPrivacyOptionsRequired()) {
            SharedPreferences.Editor editor = fragment.prefs.edit();
            editor.putBoolean("privacyPolicyAds", true);
            // Item 1 is the personalized-ads checkbox built in the fragment's createSteps.
            editor.putBoolean("privacyPolicy_ads_personalized", ((WizardFragment.CheckItem) items.get(1)).checkBox.isChecked());
            editor.apply();

            fragment.finishWithConsent();
        } else {
            SharedPreferences.Editor editor = fragment.prefs.edit();
            editor.putBoolean("privacyPolicyAds", true);
            editor.apply();

            // Set before the form opens so that isAccepted can turn true and the second run of
            // onAccept after dismissal takes the first branch.
            requested = true;

            UserMessagingPlatform.loadAndShowConsentFormIfRequired(fragment.getActivity(), new ConsentForm.OnConsentFormDismissedListener() {
                @Override
                public void onConsentFormDismissed(@Nullable FormError formError) {
                    if (formError != null) {
                        Log.d("ExampleCore", "loadAndShowConsentFormIfRequired: " + formError.getErrorCode() + " " + formError.getMessage());
                    }

                    // An index outside the step list yields null here instead of an exception.
                    WizardFragment.Step step = (fragment.currentStep < 0 || fragment.currentStep >= fragment.steps.size()) ? null : fragment.steps.get(fragment.currentStep);

                    // finish right away when this was the last step and it is now accepted
                    if (fragment.currentStep == fragment.steps.size() - 1) {
                        if (step != null && step.isAccepted()) {
                            fragment.commitStep();
                            step.onAccept(true);
                        }
                    }
                }
            });
        }
    }

    @Override
    public boolean isAccepted() {
        return (requested || !fragment.isPrivacyOptionsRequired()) && fragment.prefs.getBoolean("privacyPolicyAds", false);
    }
}
