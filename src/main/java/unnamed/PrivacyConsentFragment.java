/*
 * Builds and runs the privacy wizard as five steps at fixed indices: 0 introduction, 1 location, 2
 * notifications, 3 analytics, 4 ads. The step classes and the handlers here reach into steps and
 * their items by these indices, so the order in createSteps must be kept. Permission results and
 * returns from the app settings screen become checkbox changes, a stored location flag or a re-run
 * of the notification step. Ad consent status from the User Messaging Platform decides which
 * ads-step items show, and purchases found by the billing client remove the ads step, leaving
 * four. finishWithConsent writes the overall flag and ends the activity once every step is
 * accepted.
 */
package unnamed;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;

import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.UserMessagingPlatform;

import de.syrero.unwetter.gm.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PrivacyConsentFragment extends WizardFragment implements AppConstants {
    /**
     * Null when ads were already removed at attach time; isConsentRequired and
     * isPrivacyOptionsRequired read null in opposite ways.
     */
    public ConsentInformation consentInformation;
    /**
     * Billing client shared by the purchase check in onCreateView and the shop dialog; onDestroy
     * releases and nulls it, and the callbacks return early when it is null or released.
     */
    public PurchaseOptions billing;
    /**
     * Kept so it can be dismissed on pause or before a new dialog replaces it.
     */
    public MoreSoundsDialog shopDialog;

    public static String getConsentSubtitle(Context context) {
        String textBG = "";
        // On API 30 and later the label for the background permission option comes from
        // LocationPermissions; on older releases, or when that label is null or empty, the
        // alwaysneed string is used instead.
        if(AppUtils.getSdkInt() >= 30)
            textBG = LocationPermissions.getBackgroundPermissionLabel(context);
        if(textBG == null || textBG.length() == 0)
            textBG = context.getString(R.string.alwaysneed);

        return String.format(context.getString(R.string.go_to_app_settings_and_select), textBG);
    }

    @Override
    public List<Step> createSteps() {
        // The order of these adds defines the step indices that the step classes and this fragment
        // use; reordering or inserting a step shifts all of them.
        List<Step> l = new ArrayList<>(5);

        l.add(
                new ConsentHowToItem(
                        this,
                        R.drawable.baseline_help_36,
                        R.string.how_to,
                        R.string.continue_,
                        R.string.privacy_explanation,
                        R.drawable.private_with_shield,
                        R.drawable.private_public));

        int locationTitle;

        // fall back to the generic title when the short one is empty or missing
        try {
            // A title made only of spaces counts as empty through trim and also picks
            // location_how.
            String loc = getString(R.string.location_title);

            if(loc == null || loc.trim().length() <= 0) {
                locationTitle = R.string.location_how;
            } else {
                locationTitle = R.string.location_title;
            }
        } catch (Resources.NotFoundException e) {
            locationTitle = R.string.location_how;
        }

        // Location items: 0 text only, 1 automatic-location checkbox, 2 background checkbox;
        // LocationConsentItem and the permission handlers cast items 1 and 2 to CheckItem, and the
        // preference keys match the ones LocationConsentItem writes.
        List<WizardFragment.Item> itemsList = Arrays.asList(
                new WizardFragment.Item(
                        0,
                        R.string.location_explanation),

                new WizardFragment.CheckItem(
                        locationTitle,
                        R.string.location_shared,
                        0,
                        "location_main_automatic",
                        true
                ),

                new WizardFragment.CheckItem(
                        R.string.location_background_explanation,
                        R.string.location_background_text_one,
                        R.string.alwaysneed,
                        "locationBackground",
                        true
                )
        );

        l.add(
                new LocationConsentItem(
                        this,
                        R.drawable.outline_location_on_black_36,
                        R.string.location,
                        R.string.agree,
                        itemsList));

        // Notification items: 0 text, 1 the checkbox read by NotificationConsentItem and the
        // permission handlers, keyed by the same enable_cb preference that step writes.
        itemsList = Arrays.asList(
                new WizardFragment.Item(
                        0,
                        R.string.notification_explanation),

                new WizardFragment.CheckItem(
                        R.string.enable,
                        R.string.notification_explanation_two,
                        0,
                        "enable_cb",
                        true
                )
        );

        l.add(
                new NotificationConsentItem(
                        this,
                        R.drawable.baseline_notifications_black_36,
                        R.string.notifications,
                        R.string.agree,
                        itemsList));

        // The analytics checkbox comes first, at index 0, where ServicesConsentItem reads it.
        itemsList = Arrays.asList(
                new WizardFragment.CheckItem(
                        R.string.google_analytics_long,
                        R.string.google_analytics_text,
                        0,
                        "googleAnalytics",
                        true
                ),

                new WizardFragment.Item(
                        R.string.google_analytics_text_two,
                        R.string.google_analytics_text_three
                )
        );

        l.add(
                new ServicesConsentItem(
                        this,
                        R.drawable.analytics,
                        R.string.google_analytics_short,
                        R.string.agree,
                        itemsList));

        // Ads items: 0 description, 1 personalized-ads checkbox, 2 button for the privacy options
        // form, 3 button for the shop; updateStepVisibility switches items 0 to 2, and
        // removeAdsStep hides all four.
        itemsList = Arrays.asList(
                new WizardFragment.Item(
                        R.string.desc,
                        R.string.desc_text),

                new WizardFragment.CheckItem(
                        R.string.consent_ads_title,
                        R.string.consent_ads_text,
                        0,
                        "privacyPolicy_ads_personalized",
                        true
                ),

                new WizardFragment.ButtonItem(
                        R.string.consent_ads_title,
                        getString(R.string.consent_ads_text),
                        R.string.edit_privacy_options)
                {
                    @Override
                    public void onClick() {
                        // Errors from the options form are only logged; no step state changes
                        // here.
                        UserMessagingPlatform.showPrivacyOptionsForm(
                                getActivity(),
                                formError -> {
                                    if (formError != null) {
                                        Log.w("ExampleCore", "showPrivacyOptionsForm: error " + formError.getErrorCode() + " " + formError.getMessage());
                                    }
                                }
                        );
                    }
                },

                new WizardFragment.ButtonItem(
                        R.string.consent_ads_no_ads,
                        null,
                        R.string.shop)
                {
                    @Override
                    public void onClick() {
                        // A purchase made in this dialog that removes ads takes the ads step out
                        // of the wizard.
                        showShopDialog();
                    }
                }
        );

        l.add(
                new AdsConsentItem(
                        this,
                        R.drawable.baseline_screen_share_36,
                        R.string.reliable,
                        R.string.agree,
                        itemsList));

        return l;
    }

    @Override
    public void initializeSdk() {
        NotificationHelper.refreshAllNotifications(getContext());
    }

    @Override
    public int getErrorColor() {
        return getActivity().getColor(R.color.red_press);
    }

    @Override
    public int getSuccessColor() {
        return getActivity().getColor(R.color.green_press);
    }

    @Override
    public int getAccentColor() {
        return R.color.red_roundbutton;
    }

    @Override
    public int getDefaultTextColor() {
        return Color.BLACK;
    }

    @Override
    public int getHighlightColor() {
        return getActivity().getColor(R.color.green_press);
    }

    @Override
    public int getThemeRes() {
        return R.style.AppThemeCountryPickerDialog;
    }

    @Override
    public int getTintColor() {
        return R.color.red_roundbutton;
    }

    @Override
    public int getPrimaryTextColor() {
        return getActivity().getColor(R.color.red_roundbutton);
    }

    @Override
    public int getIconRes() {
        return R.drawable.baseline_verified_36;
    }

    @Override
    public boolean needsPrivacyAcceptance() {
        // Only the key's presence is checked; finishWithConsent writes it when the wizard
        // completes.
        return !prefs.contains("privacyPolicy");
    }

    @Override
    public SharedPreferences getPreferences() {
        return LocationUtils.getPreferences(getContext(), null);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Both cases adjust checkboxes and flags on steps 1 and 2; the location case does not
        // re-run its step, while a granted notification permission re-runs that step's onAccept.
        switch (requestCode) {
            case LocationPermissions.REQUEST_CODE: { // location permissions
                // Step 1 is the location step and item 2 its background checkbox, following
                // createSteps.
                ListStep l = (ListStep) steps.get(1);

                CheckItem bg = (CheckItem) l.items.get(2);
                // hasForeground records that a foreground permission appeared in the result at
                // all, foreground that at least one of them was granted.
                boolean hasForeground = false, foreground = false;

                for(int i = 0; i < permissions.length; i++) {
                    if(permissions[i].equals(Manifest.permission.ACCESS_FINE_LOCATION) || permissions[i].equals(Manifest.permission.ACCESS_COARSE_LOCATION)) {
                        // Either fine or coarse is enough: fine denied with coarse granted leaves
                        // foreground true and the automatic box checked.
                        foreground = foreground || grantResults[i] == PackageManager.PERMISSION_GRANTED;

                        bg.labelView.setTextColor(getPrimaryTextColor());
                        bg.summaryView.setTextColor(getPrimaryTextColor());

                        hasForeground = true;
                    } else if(permissions[i].equals(Manifest.permission.ACCESS_BACKGROUND_LOCATION)) {
                        // A denied background permission unchecks only the background box; a grant
                        // stores the location step flag, though LocationConsentItem.isAccepted
                        // still checks the live permissions.
                        if(grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                            bg.labelView.setTextColor(getPrimaryTextColor());
                            bg.summaryView.setTextColor(getPrimaryTextColor());

                            bg.checkBox.setChecked(false);
                        } else {
                            bg.labelView.setTextColor(getErrorColor());
                            bg.summaryView.setTextColor(getErrorColor());

                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putBoolean("privacyPolicyLocation", true);
                            editor.apply();
                        }
                    }
                }

                // Unchecking automatic also unchecks and disables the background box through the
                // listener set in onCreateView. An empty result array leaves hasForeground false
                // and changes nothing.
                if(hasForeground && !foreground) {
                    CheckItem auto = (CheckItem) l.items.get(1);
                    auto.checkBox.setChecked(false);
                }

                break;
            }
            case 522111: // notification permission
                ListStep l = (ListStep) steps.get(2);

                for (int i = 0; i < permissions.length; i++) {
                    if (permissions[i].equals(Manifest.permission.POST_NOTIFICATIONS)) {
                        if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                            CheckItem auto = (CheckItem) l.items.get(1);
                            auto.checkBox.setChecked(false);
                        } else {
                            // Re-runs the notification step, which now finds the permission,
                            // stores the choice and moves to step 3.
                            steps.get(2).onAccept(true);
                        }
                    }
                }

                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            // The live permission state is read once the settings screen returns; resultCode is
            // not used.
            case LocationPermissions.REQUEST_CODE: { // back from the app settings for location
                Context context = getContext();
                boolean foreground = LocationPermissions.hasForegroundPermission(context);
                boolean background = LocationPermissions.hasBackgroundPermission(context);

                ListStep l = (ListStep) steps.get(1);
                CheckItem bg = (CheckItem) l.items.get(2);

                // Checked in order: without foreground the automatic box is unchecked, and through
                // its listener the background box too; with foreground but no background only the
                // background box is unchecked; with both the location step flag is stored.
                if (!foreground) {
                    bg.labelView.setTextColor(getPrimaryTextColor());
                    bg.summaryView.setTextColor(getPrimaryTextColor());

                    CheckItem auto = (CheckItem) l.items.get(1);
                    auto.checkBox.setChecked(false);
                } else if (!background) {
                    bg.labelView.setTextColor(getPrimaryTextColor());
                    bg.summaryView.setTextColor(getPrimaryTextColor());

                    bg.checkBox.setChecked(false);
                } else if (background) {
                    bg.labelView.setTextColor(getErrorColor());
                    bg.summaryView.setTextColor(getErrorColor());

                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putBoolean("privacyPolicyLocation", true);
                    editor.apply();
                }

                break;
            }
            case 522111: // back from the app settings for notifications
                boolean granted = PermissionUtils.hasPermission(getContext(), Manifest.permission.POST_NOTIFICATIONS);

                ListStep l = (ListStep) steps.get(2);

                if (!granted) {
                    CheckItem auto = (CheckItem) l.items.get(1);
                    auto.checkBox.setChecked(false);
                } else {
                    // As with a runtime grant, the notification step is re-run to store the choice
                    // and advance.
                    steps.get(2).onAccept(true);
                }

                break;
        }
    }

    /**
     * Does nothing until every step reports accepted; only then is the overall "privacyPolicy"
     * flag written and the activity finished with result 1 (RESULT_FIRST_USER), which AppHelp
     * closes on.
     */
    public void finishWithConsent() {
        if(!allStepsAccepted())
            return;

        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("privacyPolicy", true);
        editor.apply();

        Activity activity = getActivity();
        activity.setResult(Activity.RESULT_FIRST_USER);
        activity.finish();
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);

        // With ads removed no consent request is made, and consentInformation stays null.
        if(isAdsRemoved(context))
            return;

        consentInformation = UserMessagingPlatform.getConsentInformation(context);
        ConsentRequestParameters params = AdsManager.getConsentRequestParameters(context);

        // Success and failure both refresh the ads-step items from the status known at that point.
        consentInformation.requestConsentInfoUpdate(
                getActivity(),
                params,
                () -> updateStepVisibility(isConsentRequired()),
                formError -> updateStepVisibility(isConsentRequired()));
    }

    /**
     * Null counts as required, and so does any status other than NOT_REQUIRED, including UNKNOWN;
     * this choice drives which ads-step items are shown.
     */
    public boolean isConsentRequired() {
        if(consentInformation == null)
            return true;

        return consentInformation.getPrivacyOptionsRequirementStatus() != ConsentInformation.PrivacyOptionsRequirementStatus.NOT_REQUIRED;
    }

    /**
     * UNKNOWN counts as required, so the ads step shows the consent form before finishing.
     * Without consent information (ads removed at onAttach) there is no form to show.
     */
    public boolean isPrivacyOptionsRequired() {
        if (consentInformation == null)
            return false;

        ConsentInformation.PrivacyOptionsRequirementStatus status = consentInformation.getPrivacyOptionsRequirementStatus();
        return status == ConsentInformation.PrivacyOptionsRequirementStatus.UNKNOWN ||
                status == ConsentInformation.PrivacyOptionsRequirementStatus.REQUIRED;
    }

    /**
     * A null context reads as not removed; either of the two product ids counts as removing ads.
     */
    public final boolean isAdsRemoved(Context context) {
        return context != null && (FeatureGate.isPurchased(context, "remove_ads") || FeatureGate.isPurchased(context, "sub_remove_ads_yearly_23"));
    }

    /**
     * Returns at once when the ads step has been removed and only four steps remain.
     */
    public void updateStepVisibility(boolean consentRequired) {
        if(steps.size() <= 4)
            return;

        ListStep l = (ListStep) steps.get(4);
        Item item;
        ButtonItem item2;

        // When consent is required, the description text and the personalized checkbox are hidden
        // and the privacy options button is shown; otherwise it is the other way round.
        if(consentRequired) {
            item = l.items.get(0);
            item.textView.setVisibility(View.GONE);

            item = l.items.get(1);
            item.titleView.setVisibility(View.GONE);
            item.textView.setVisibility(View.GONE);

            item2 = (ButtonItem) l.items.get(2);
            item2.titleView.setVisibility(View.VISIBLE);
            item2.buttonView.setVisibility(View.VISIBLE);
            item2.textView.setVisibility(View.VISIBLE);
        } else {
            item = l.items.get(0);
            item.textView.setVisibility(View.VISIBLE);

            item = l.items.get(1);
            item.titleView.setVisibility(View.VISIBLE);
            item.textView.setVisibility(View.VISIBLE);

            item2 = (ButtonItem) l.items.get(2);
            item2.titleView.setVisibility(View.GONE);
            item2.buttonView.setVisibility(View.GONE);
            item2.textView.setVisibility(View.GONE);
        }
    }

    /**
     * Hides every item plus the header and footer of the ads step, then drops it from the list,
     * after which ServicesConsentItem finishes the wizard instead of showing step 4. The size
     * guard makes repeat calls, such as from both the purchase query and onCreateView, do nothing.
     */
    public void removeAdsStep() {
        if(steps.size() <= 4)
            return;

        ListStep l = (ListStep) steps.get(4);

        for(int i = 0; i < 2; i++) {
            Item item = l.items.get(i);

            item.titleView.setVisibility(View.GONE);
            item.textView.setVisibility(View.GONE);
        }

        ButtonItem item2 = (ButtonItem) l.items.get(2);
        item2.titleView.setVisibility(View.GONE);
        item2.buttonView.setVisibility(View.GONE);
        item2.textView.setVisibility(View.GONE);

        item2 = (ButtonItem) l.items.get(3);
        item2.titleView.setVisibility(View.GONE);
        item2.buttonView.setVisibility(View.GONE);
        item2.textView.setVisibility(View.GONE);

        CheckItem personalized = (CheckItem) l.items.get(1);
        personalized.checkBox.setChecked(false);

        l.headerView.setVisibility(View.GONE);
        l.footerView.setVisibility(View.GONE);

        // Moves off the ads step before removing it so currentStep does not point past the
        // shortened list.
        if(currentStep == 4)
            showStep(3);

        steps.remove(4);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);

        ListStep l = (ListStep) steps.get(1);
        CheckItem auto = (CheckItem) l.items.get(1);
        CheckItem bg = (CheckItem) l.items.get(2);

        // Ties the background box to the automatic box: unchecking automatic unchecks and disables
        // background, and checking it checks and enables background again.
        auto.checkBox.setOnCheckedChangeListener((compoundButton, b) -> {
            bg.checkBox.setChecked(b);
            bg.checkBox.setEnabled(b);
        });

        // On API 29 and above the summary shows the settings hint as HTML; on API 29 itself
        // getConsentSubtitle uses the alwaysneed fallback, because its label lookup starts at 30.
        // Below 29 the summary is hidden.
        if(AppUtils.getSdkInt() >= 29) {
            String textBG = getConsentSubtitle(getActivity());

            bg.summaryView.setText(Html.fromHtml(textBG));
        } else {
            bg.summaryView.setVisibility(View.GONE);
        }

        // A billing client kept from an earlier view is reused unless it has been released.
        boolean newInstance = billing == null || billing.isReleased();

        if(newInstance)
            billing = new PurchaseOptions(getActivity());

        // Once connected and once purchases are queried, an ad-removing purchase takes the ads
        // step out; the check below runs at once with whatever FeatureGate reports now.
        billing.startConnection(new Runnable() {
            @Override
            public void run() {
                // The fragment may have been destroyed meanwhile, and onDestroy releases and nulls
                // billing.
                if (billing == null || billing.isReleased()) {
                    return;
                }

                billing.queryPurchases(new Runnable() {
                    @Override
                    public void run() {
                        FragmentActivity context = getActivity();

                        if (isAdsRemoved(context)) {
                            removeAdsStep();
                        }
                    }
                });
            }
        }, null);

        boolean noAds = isAdsRemoved(getActivity());

        if(noAds) {
            removeAdsStep();
        }

        // The item visibility is set from the consent status only while the ads step is kept.
        if(!noAds) {
            updateStepVisibility(isConsentRequired());
        }

        return v;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // After this the pending connection and purchase callbacks find billing null and return.
        if (billing != null) {
            if (!billing.isReleased()) {
                billing.release();
            }

            billing = null;
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        if (shopDialog != null) {
            shopDialog.dismiss();
        }
    }

    public void showShopDialog() {
        FragmentActivity context = getActivity();

        // Recreated when onDestroy or an earlier release left no usable client.
        if (billing == null || billing.isReleased()) {
            billing = new PurchaseOptions(context);
        }

        // At most one shop dialog is kept; an earlier one is dismissed before the field is
        // replaced.
        if (shopDialog != null) {
            shopDialog.dismiss();
        }

        shopDialog = new MoreSoundsDialog();

        shopDialog.setup(billing, false, false, new MoreSoundsCallback() {
            @Override
            public void cancel() {

            }

            @Override
            public void onSelected(final String sku) {
                // A selection can arrive after onDestroy has nulled billing; the nested callbacks
                // check again because connection and purchase complete later.
                if(billing == null)
                    return;

                billing.startConnection(new Runnable() {
                    @Override
                    public void run() {
                        if (billing == null || billing.isReleased()) {
                            return;
                        }

                        billing.purchase(sku, new Runnable() {
                            @Override
                            public void run() {
                                // Only these product ids remove ads; any other purchase leaves the
                                // wizard unchanged.
                                switch (sku) {
                                    case "sub_remove_ads_yearly_23":
                                    case "sub_full_monthly_23":
                                    case "sub_full_weekly_26":
                                    case "sub_full_yearly_23":
                                    case "full":
                                    case "remove_ads":
                                    case "subscription_full":
                                        // After removal step 3 is the analytics step and the last
                                        // one, so accepting it again stores the analytics choice
                                        // anew and calls finishWithConsent, which ends the wizard
                                        // only if every remaining step is accepted.
                                        removeAdsStep();

                                        ((ListStep) steps.get(3)).onAccept(true);
                                        break;
                                }
                            }
                        }, null);
                    }
                }, null);
            }
        }, true, getResources().getColor(R.color.red_roundbutton));

        shopDialog.show(getActivity().getSupportFragmentManager(), "shopDialog");
    }

    @Override
    public int getTitleRes() {
        return R.string.privacy_policy;
    }

    @Override
    public void clearPrivacyKeys(SharedPreferences.Editor editor) {
        // Only the per-step flags are cleared; the overall privacyPolicy key and stored choices
        // such as googleAnalytics stay in place.
        editor.remove("privacyPolicyHowTo");
        editor.remove("privacyPolicyLocation");
        editor.remove("privacyPolicyAlarm");
        editor.remove("privacyPolicyServices");
        editor.remove("privacyPolicyAds");
    }
}
