/*
 * Builds a preference screen that lists widget ids grouped by location and opens a theme dialog
 * when one is tapped. onCreatePreferences reads the location from the launching intent, points the
 * preference manager at that location's preferences and calls updateScreen. updateScreen rebuilds
 * the whole tree and puts this location's category first. When a widget's stored location differs
 * from the new value, its change listener posts refreshTask through the handler so that the screen
 * is rebuilt. onPreferenceDisplayDialog logs the tap and shows a WidgetThemeDialogFragment for the
 * widget id parsed from the key.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

import androidx.fragment.app.Fragment;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;
import androidx.preference.PreferenceScreen;

import de.syrero.unwetter.gm.R;
import de.syrero.android.core.widget.SimpleFragmentActivity;
import de.syrero.unwetter.gm.config.WidgetThemeDialogPreference;

public class WidgetThemeFragment extends BasePreferenceFragment implements AppConstants, PreferenceFragmentCompat.OnPreferenceStartScreenCallback, PreferenceFragmentCompat.OnPreferenceDisplayDialogCallback {
  /**
   * Hosting activity, set in onCreatePreferences.
   */
  public SimpleFragmentActivity activity;
  /**
   * Stays null when the intent has no "locationId" extra; null is then grouped as a location of
   * its own.
   */
  public String locationId = null;
  /**
   * Bound to the looper of the thread that creates the fragment; refreshTask runs there.
   */
  public Handler handler = new Handler();
  /**
   * Posted rather than called directly, so updateScreen runs after the change listener has
   * returned.
   */
  public Runnable refreshTask = new Runnable() {
    @Override
    public void run() {
      updateScreen();
    }
  };

  public void updateScreen() {
    TypedValue typedValue = new TypedValue();
    // A zero resourceId means the theme lacks preferenceTheme; the method then logs and returns,
    // and the current screen stays in place.
    getActivity().getTheme().resolveAttribute(R.attr.preferenceTheme, typedValue, true);
    final int preferenceThemeId = typedValue.resourceId;

    if (preferenceThemeId <= 0) {
      DebugLog.log("Must specify preferenceTheme in theme");
      return;
    }

    Context themedContext = new ContextThemeWrapper(getActivity(), preferenceThemeId);

    PreferenceScreen root;
    PreferenceCategory rootProviders;
    PreferenceManager preferenceManager = getPreferenceManager();
    // Widget ids for this fragment's own location; they fill the first category.
    int[] widgetIds = LocationUtils.getWidgetIds(getContext(), locationId);

    root = preferenceManager.createPreferenceScreen(themedContext);

    rootProviders = new PreferenceCategory(themedContext);
    rootProviders.setTitle(LocationUtils.getName(getContext(), locationId));

    root.addPreference(rootProviders);

    for (int widgetId : widgetIds) {
      // The key is "widget_" plus the id, and the 7-character prefix is stripped again when the
      // key is parsed, so "widget_42" gives 42.
      Preference pref = new WidgetThemeDialogPreference(themedContext, "widget_" + widgetId);

      pref.setTitle(String.format(getString(R.string.widgets_of_number), "" + widgetId));
      pref.setIcon(R.drawable.action_modify);
      pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object value) {
          // Rejects the change once the fragment is detached, before getContext is called.
          if (!WidgetThemeFragment.this.isAdded()) {
            return false;
          }

          // The new value is an array whose element 1 is compared with the location id currently
          // stored for this widget.
          Object[] data = (Object[]) value;
          int widgetId = Integer.parseInt(preference.getKey().substring(7));
          String oldLocationId = LocationUtils.getLocationId(getContext(), widgetId);

          // Inequality that allows null: null against "a", or "a" against "b", posts a rebuild,
          // while null against null, or "a" against "a", does not.
          if ((data[1] == null && oldLocationId != null) ||
              (data[1] != null && oldLocationId == null) ||
              (data[1] != null && oldLocationId != null && !data[1].equals(oldLocationId))) {
            handler.post(refreshTask);
          }
          // Returning true lets the preference accept the new value in every case.
          return true;
        }
      });
      rootProviders.addPreference(pref);
    }

    boolean isDarkTheme = AppUtils.isDarkTheme(themedContext, "2");

    // With no widgets, a disabled "nowidget" screen shows the notice and is given one placeholder
    // child.
    if (widgetIds.length == 0) {
      PreferenceScreen preference;
      preference = preferenceManager.createPreferenceScreen(themedContext);
      preference.setKey("nowidget");
      preference.setTitle(getString(R.string.no_widget_installed));
      preference.setIcon(NotificationHelper.getTintedDrawable(getContext(), isDarkTheme, R.drawable.navigation_close));
      preference.setEnabled(false);
      Preference placeholder = new Preference(themedContext);
      placeholder.setKey("placeholder");
      preference.addPreference(placeholder);
      rootProviders.addPreference(preference);
    }

    // Adds one category for each other location, built the same way as the first.
    for (String locationId : LocationUtils.getLocationIds(getContext())) {
      // Skips this fragment's own location: null matches null, and strings match by equals. The
      // loop variable shadows the field, so the field is read as this.locationId.
      if (locationId == null && this.locationId == null) {
        continue;
      }
      if (locationId != null && this.locationId != null && locationId.equals(this.locationId)) {
        continue;
      }

      widgetIds = LocationUtils.getWidgetIds(getContext(), locationId);

      rootProviders = new PreferenceCategory(themedContext);
      rootProviders.setTitle(LocationUtils.getName(getContext(), locationId));

      root.addPreference(rootProviders);

      for (int widgetId : widgetIds) {
        Preference pref = new WidgetThemeDialogPreference(themedContext, "widget_" + widgetId);

        pref.setTitle(String.format(getString(R.string.widgets_of_number), widgetId + ""));
        pref.setIcon(R.drawable.action_modify);
        pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
          @Override
          public boolean onPreferenceChange(Preference preference, Object value) {
            if (!WidgetThemeFragment.this.isAdded()) {
              return false;
            }

            Object[] data = (Object[]) value;
            int widgetId = Integer.parseInt(preference.getKey().substring(7));
            String oldLocationId = LocationUtils.getLocationId(getContext(), widgetId);

            if ((data[1] == null && oldLocationId != null) ||
                (data[1] != null && oldLocationId == null) ||
                (data[1] != null && oldLocationId != null && !data[1].equals(oldLocationId))) {
              handler.post(refreshTask);
            }
            return true;
          }
        });
        rootProviders.addPreference(pref);
      }
      if (widgetIds.length == 0) {
        PreferenceScreen preference;
        preference = preferenceManager.createPreferenceScreen(themedContext);
        preference.setKey("nowidget");
        preference.setTitle(getString(R.string.no_widget_installed));
        preference.setIcon(NotificationHelper.getTintedDrawable(getContext(), isDarkTheme, R.drawable.navigation_close));
        preference.setEnabled(false);

        Preference placeholder = new Preference(themedContext);

        placeholder.setKey("placeholder");

        preference.addPreference(placeholder);
        rootProviders.addPreference(preference);
      }
    }

    // The new root replaces the previous tree, and tinting runs afterwards so that it covers every
    // preference just added.
    setPreferenceScreen(root);
    AppUtils.tintPreferences(getPreferenceScreen(), isDarkTheme, getResources().getColor(R.color.divider));
  }

  /**
   * Returns the {@link Fragment} which will handle the callbacks from this particular
   * fragment.
   */
  @Override
  public Fragment getCallbackFragment() {
    return this;
  }

  @Override
  public void onCreatePreferences(Bundle b, String key) {
    // The hosting activity must be a SimpleFragmentActivity, or this cast throws
    // ClassCastException.
    activity = (SimpleFragmentActivity) getActivity();

    activity.setTitle(R.string.menu_widget_themes);

    Intent intent = activity.getIntent();
    if (intent.hasExtra("locationId")) {
      locationId = intent.getStringExtra("locationId");
    }

    // Must come before updateScreen so that the preferences built there read and write this
    // location's preference file.
    getPreferenceManager().setSharedPreferencesName(LocationUtils.getPreferencesName(activity, locationId));

    updateScreen();
  }

  @Override
  public boolean onPreferenceStartScreen(PreferenceFragmentCompat preferenceFragmentCompat, PreferenceScreen preferenceScreen) {
    // Returning false leaves nested screens, such as the disabled "nowidget" one, unhandled here.
    return false;
  }

  @Override
  public boolean onPreferenceDisplayDialog(PreferenceFragmentCompat caller, Preference preference) {
    String key = preference.getKey();

    Analytics analytics = Analytics.getInstance(getContext());
    Bundle bundle = new Bundle();

    // Logged before the key check, so a tap on "nowidget" is recorded as "widgets_nowidget" even
    // though no dialog opens.
    bundle.putString("item_id", "widgets_" + key);
    analytics.logEvent("dialog", bundle);

    // A null key or "nowidget" returns false without opening a dialog.
    if (key != null && !key.equals("nowidget")) {
      // Strips the "widget_" prefix, so "widget_42" gives widget id 42.
      int widgetId = Integer.parseInt(key.substring(7));
      String locationId = LocationUtils.getLocationId(getContext(), widgetId);
      WidgetThemeDialogFragment fragment = new WidgetThemeDialogFragment();

      Bundle args = new Bundle(1);

      args.putString("key", preference.getKey());
      // May be null when the widget has no stored location.
      args.putString("locationId", locationId);
      args.putInt("realWidgetId", widgetId);
      fragment.setArguments(args);
      // Makes this fragment the dialog's target so the dialog can reach it.
      fragment.setTargetFragment(this, 0);
      fragment.show(getFragmentManager(), "android.support.v7.preference.PreferenceFragment.DIALOG");
      return true;
    }
    return false;
  }
}
