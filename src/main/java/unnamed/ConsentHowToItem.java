/*
 * Marks the introductory image step as read in preferences and moves the wizard to step 1, the
 * location step; the step counts as accepted for as long as that flag is stored.
 */
package unnamed;

import android.content.SharedPreferences;

public class ConsentHowToItem extends WizardFragment.ImageStep {
    private final PrivacyConsentFragment fragment;

    public ConsentHowToItem(PrivacyConsentFragment fragment, int drawableId, int title, int okStringId, int description, int drawable1, int drawable2) {
        fragment.super(drawableId, title, okStringId, description, drawable1, drawable2);

        this.fragment = fragment;
    }

    @Override
    public void onAccept(boolean animate) {
        SharedPreferences.Editor editor = fragment.prefs.edit();
        editor.putBoolean("privacyPolicyHowTo", true);
        editor.apply();

        fragment.commitStep();
        // Index 1 is the location step in the fragment's step order.
        fragment.showStep(1);
    }

    @Override
    public boolean isAccepted() {
        return fragment.prefs.getBoolean("privacyPolicyHowTo", false);
    }
}
