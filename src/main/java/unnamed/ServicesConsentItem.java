/*
 * Stores the analytics choice from the step's checkbox (item 0) and switches analytics collection
 * to match. It then shows the ads step if that step is still in the list, or otherwise asks the
 * fragment to finish.
 */
package unnamed;

import android.content.SharedPreferences;

import java.util.List;

public class ServicesConsentItem extends WizardFragment.ListStep {
    private final PrivacyConsentFragment fragment;

    public ServicesConsentItem(PrivacyConsentFragment fragment, int drawableId, int title, int okStringId, List<WizardFragment.Item> items) {
        fragment.super(drawableId, title, okStringId, items);

        this.fragment = fragment;
    }

    @Override
    public void onAccept(boolean animate) {
        WizardFragment.CheckItem checkbox = (WizardFragment.CheckItem) items.get(0);

        // The same value goes both into preferences and into the analytics client, so the two
        // agree.
        boolean used = checkbox.checkBox.isChecked();
        SharedPreferences.Editor editor = fragment.prefs.edit();
        editor.putBoolean("privacyPolicyServices", true);
        editor.putBoolean("googleAnalytics", used);
        editor.apply();

        Analytics.getInstance(fragment.getContext()).setCollectionEnabled(used);

        // the ads step only exists while ads are not removed
        if (fragment.steps.size() > 4)
            fragment.showStep(4);
        else
            fragment.finishWithConsent();
    }

    @Override
    public boolean isAccepted() {
        // Only the step flag matters here; leaving analytics unchecked still counts as accepted.
        return fragment.prefs.getBoolean("privacyPolicyServices", false);
    }
}
