/*
 * Shows the saved locations as a preference list in which each entry opens a settings screen for
 * that location, with add and buy buttons in the options menu. Location ids come from the
 * "locations" string set in the preferences file chosen through LocationUtils. refreshLocationList
 * rebuilds the whole screen from that set and runs again whenever a settings screen started with
 * request code 2 returns. Menu items 11 (buy) and 10 (add) are created in onCreateOptionsMenu and
 * their state is set in onPrepareOptionsMenu, which also stores the Menu so the reward and
 * purchase callbacks can change them later. The billing helper is made on the first buy, handed to
 * the host activity, and released in onDestroy.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;
import androidx.preference.PreferenceScreen;

import de.syrero.unwetter.gm.R;
import de.syrero.android.core.widget.MainFragmentActivity;
import de.syrero.android.core.widget.SimpleFragmentActivity;
import de.syrero.unwetter.gm.UnwetterActivity;
import de.syrero.unwetter.gm.util.TemporaryLicensingReminderJob;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

public class LocationsPreferenceFragment extends BasePreferenceFragment implements AppConstants, PreferenceFragmentCompat.OnPreferenceStartScreenCallback, PreferenceFragmentCompat.OnPreferenceDisplayDialogCallback {

  public SimpleFragmentActivity activity;
  /**
   * Shared with the host activity through setResult; null before the first buy and again after
   * onDestroy.
   */
  public PurchaseOptions billingHelper;
  /**
   * Null until onPrepareOptionsMenu first runs; every callback that touches menu items checks it
   * first.
   */
  public Menu optionsMenu = null;

  public MoreSoundsDialog purchaseDialog;

  /**
   * Made on first use by getRewardedAd and reused after that.
   */
  public RewardedAdController rewardedAd;

  @Override
  public Fragment getCallbackFragment() {
    return this;
  }

  @Override
  public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
    // Without setHasOptionsMenu the menu callbacks below are not called for this fragment.
    setHasOptionsMenu(true);
    activity = (SimpleFragmentActivity) getActivity();
    activity.setTitle(R.string.preferenceCategoryLocations);
    String key = LocationUtils.getPreferencesName(activity, null);
    // The preferences file name must be set before refreshLocationList reads the "locations" set,
    // or the set would be read from a different file.
    getPreferenceManager().setSharedPreferencesName(key);

    refreshLocationList();
  }

  public void refreshLocationList() {
    TypedValue typedValue = new TypedValue();
    // The preference theme comes from the activity theme; if it is missing, resourceId is 0,
    // nothing is built, and the problem is only logged.
    getActivity().getTheme().resolveAttribute(R.attr.preferenceTheme, typedValue, true);
    int theme = typedValue.resourceId;

    if (theme > 0) {
      ContextThemeWrapper wrapper = new ContextThemeWrapper(getActivity(), theme);

      PreferenceManager preferenceManager = getPreferenceManager();

      // No saved locations gives an empty set and an empty screen. The set has no order, so it is
      // copied into a list and sorted with LocationNameComparator.
      Set<String> keys = preferenceManager.getSharedPreferences().getStringSet("locations", Collections.emptySet());
      List<String> keysList = new ArrayList<String>(keys);
      Collections.sort(keysList, new LocationNameComparator());

      PreferenceScreen screen = preferenceManager.createPreferenceScreen(wrapper);

      for (String entry : keysList) {
        PreferenceScreen subScreen = preferenceManager.createPreferenceScreen(wrapper);
        subScreen.setKey(entry);
        subScreen.setTitle(LocationUtils.getName(activity, entry));
        subScreen.setIcon(R.drawable.ic_place_black_24dp);

        // Each location sub-screen gets a single child keyed "placeholder"; tapping the sub-screen
        // goes to onPreferenceStartScreen, which opens a separate activity in its place.
        Preference dummy = new Preference(wrapper);
        dummy.setKey("placeholder");
        subScreen.addPreference(dummy);

        screen.addPreference(subScreen);
      }

      setPreferenceScreen(screen);

      // Tinting uses getPreferenceScreen(), so it has to come after setPreferenceScreen.
      boolean dark = AppUtils.isDarkTheme(wrapper, "2");
      AppUtils.tintPreferences(getPreferenceScreen(), dark, getResources().getColor(R.color.weather_color));
    } else {
      ErrorReporter.getInstance().log("Must specify preferenceTheme in theme");
    }
  }

  public void openAddLocation() {
    // Opens LocationSettingsFragment in add mode under a fresh id; request code 2 makes
    // onActivityResult rebuild the list afterwards.
    Intent i = new Intent(activity, MainFragmentActivity.class);
    i.setAction("none");
    i.putExtra("class", LocationSettingsFragment.class);
    i.putExtra("className", LocationSettingsFragment.class.getName());
    i.putExtra("locationId", LocationUtils.getNewId(activity));
    i.putExtra("add", true);
    startActivityForResult(i, 2);
  }

  public RewardedAdController getRewardedAd() {
    RewardedAdController ad = rewardedAd;
    if (ad == null) {
      // The reward callback hides the buy item, enables the add item and schedules the licensing
      // reminder; the ready callback sets up mobile ads.
      rewardedAd = new RewardedAdController(getActivity(), "ca-app-pub-0000000000000000/0000000000", null, new RewardedAdController.RewardCallback() {
        @Override
        public void onRewardGranted(String type) {
          if (optionsMenu != null) {
            optionsMenu.findItem(11).setVisible(false);
            optionsMenu.findItem(10).setEnabled(true);
          }
          TemporaryLicensingReminderJob.scheduleReminder(getContext());
        }
      }, new NativeAdLoader.AdReadyCallback() {
        @Override
        public void onReady(Context context) {
          UnwetterActivity.initMobileAds(getActivity());
        }
      });
      ad = rewardedAd;
    }
    return ad;
  }


  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // The result code is not checked, so even a cancelled settings screen triggers a full rebuild.
    switch (requestCode) {
      case 2:
        refreshLocationList();
        break;
    }
  }

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    super.onCreateOptionsMenu(menu, inflater);

    // Buy (id 11) is placed before add (id 10) and both always show as actions; their visibility
    // and enabled state are set later in onPrepareOptionsMenu.
    menu.add(0, 11, 0, R.string.buy_more).setIcon(NotificationHelper.getColoredDrawable(getContext(), R.drawable.baseline_attach_money_24)).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

    boolean dark = AppUtils.isDarkTheme(getContext(), "2");
    Drawable add = getContext().getDrawable(R.drawable.ic_assignment_black_24dp);
    add = NotificationHelper.tintDrawable(dark, add);
    MenuItem addItem = menu.add(0, 10, 1, R.string.add_new);
    addItem.setIcon(add).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case 10:
        Analytics analytics = Analytics.getInstance(getContext());
        Bundle params = new Bundle();
        params.putString("item_id", "add");
        analytics.logEvent("menu", params);

        openAddLocation();
        return true;

      case 11:
        analytics = Analytics.getInstance(getContext());
        params = new Bundle();
        params.putString("item_id", "buy");
        analytics.logEvent("menu", params);

        final FragmentManager fm = getFragmentManager();

        // Loading starts as soon as buy is tapped, before any choice is made, and is later shown
        // through showWhenLoaded.
        RewardedAdController ad = getRewardedAd();
        ad.loadAd();

        // A released or missing helper is replaced, and the host activity is given the new one.
        if (billingHelper == null || billingHelper.isReleased()) {
          billingHelper = new PurchaseOptions(getActivity());
          ((ActivityResultHost) getActivity()).setResult(billingHelper);
        }

        purchaseDialog = new MoreSoundsDialog();
        purchaseDialog.setup(billingHelper, true, true, new MoreSoundsCallback() {
          @Override
          public void onSelected(final String sku) {
            // The "temporary_full" choice is paid for by watching the rewarded ad and does not go
            // through billing.
            if (sku.equals("temporary_full")) {
              getRewardedAd().showWhenLoaded();
            } else {
              BillingHelper billing = billingHelper;
              if (billing == null) return;

              billing.startConnection(new Runnable() {
                @Override
                public void run() {
                  // The field is read again inside the callback because onDestroy may have
                  // released and nulled it while the connection was being set up.
                  BillingHelper billing = billingHelper;
                  if (billing != null && !billing.isReleased()) {
                    billingHelper.purchase(sku, new Runnable() {
                      @Override
                      public void run() {
                        // After a successful purchase, buy is hidden and add is enabled right
                        // away, without waiting for the next onPrepareOptionsMenu.
                        if (optionsMenu != null) {
                          optionsMenu.findItem(11).setVisible(false);
                          optionsMenu.findItem(10).setEnabled(true);
                        }
                      }
                    }, null);
                  }
                }
              }, null);
            }
          }

          @Override
          public void cancel() {
          }
        }, true, getResources().getColor(R.color.primary));
        purchaseDialog.show(fm, "locations");

        return true;
      default:
        return super.onOptionsItemSelected(item);
    }
  }

  @Override
  public void onPause() {
    super.onPause();

    // The dialog is closed whenever the fragment pauses.
    if (purchaseDialog != null)
      purchaseDialog.dismiss();
  }

  @Override
  public void onDestroy() {
    super.onDestroy();

    if (billingHelper != null) {
      // The helper is released and cleared, and the host activity is then handed null in its
      // place.
      billingHelper.release();
      billingHelper = null;
      ((ActivityResultHost) getActivity()).setResult(billingHelper);
    }
  }


  @Override
  public void onPrepareOptionsMenu(@NonNull Menu menu) {
    super.onPrepareOptionsMenu(menu);

    // Stored so that callbacks and onResume can update the items later.
    optionsMenu = menu;

    boolean isFull = FeatureGate.isPurchased(getContext(), "locations");

    MenuItem item = menu.findItem(11);
    item.setVisible(!isFull);

    item = menu.findItem(10);
    // Without the unlock, adding is allowed only below 2 locations. One saved location leaves it
    // enabled; two disable it. The ids start with the main location (null), so two saved ones
    // count 3.
    item.setEnabled(isFull || LocationUtils.getLocationIds(getContext()).length < 3);
  }

  @Override
  public void onResume() {
    super.onResume();

    // Purchase state and the number of locations may change while away, so the menu is refreshed,
    // but only once it has been prepared at least once.
    if (optionsMenu != null) onPrepareOptionsMenu(optionsMenu);
  }

  @Override
  public boolean onPreferenceStartScreen(PreferenceFragmentCompat preferenceFragment, PreferenceScreen preferenceScreen) {
    Analytics analytics = Analytics.getInstance(getContext());
    Bundle params = new Bundle();
    // A screen without a key is still logged, as "locations_null".
    params.putString("item_id", "locations_" + preferenceScreen.getKey());
    analytics.logEvent("preferenceStart", params);

    // Only keyed screens, which are the location entries, open settings. Returning true in every
    // case tells the preference framework that the tap was handled here.
    if (preferenceScreen.getKey() != null) {
      Intent i = new Intent(activity, MainFragmentActivity.class);
      i.setAction("none");
      i.putExtra("class", LocationSettingsFragment.class);
      i.putExtra("className", LocationSettingsFragment.class.getName());
      i.putExtra("locationId", preferenceScreen.getKey());
      startActivityForResult(i, 2);
    }
    return true;
  }

  @Override
  public boolean onPreferenceDisplayDialog(PreferenceFragmentCompat preferenceFragment, Preference preference) {
    // Returning false leaves dialog display to the framework's default handling.
    return false;
  }

}
