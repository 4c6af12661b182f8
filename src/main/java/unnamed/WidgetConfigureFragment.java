/*
 * Builds a one-item preference screen for the theme of the widget named in the launching intent,
 * reading and writing the main preference file. Showing its dialog goes through
 * onPreferenceDisplayDialog, which logs an event and opens a WidgetThemeDialogFragment with the
 * key, location id and widget id as arguments. The activity's result starts as cancelled and is
 * left to the dialog to change.
 */
package unnamed;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceScreen;

import de.syrero.android.core.widget.SimpleFragmentActivity;
import de.syrero.unwetter.gm.R;
import de.syrero.unwetter.gm.config.WidgetThemeDialogPreference;

/**
 * Preference screen for the theme of one widget, chosen by the widget id from the launching
 * intent.
 */
@SuppressWarnings("deprecation")
public class WidgetConfigureFragment extends BasePreferenceFragment implements AppConstants, PreferenceFragmentCompat.OnPreferenceStartScreenCallback, PreferenceFragmentCompat.OnPreferenceDisplayDialogCallback {
	public SimpleFragmentActivity activity;
	
	/**
	 * Stays -1 when the intent has no widget id. The preference key is then "widget_-1".
	 */
	public int widgetId = -1;

	@Override
	public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
		// Assumes the hosting activity is a SimpleFragmentActivity; any other host fails here.
		activity = (SimpleFragmentActivity) getActivity();
		activity.setTitle(R.string.widget_theme);
		final Intent i = activity.getIntent();
		if (i.hasExtra(AppWidgetManager.EXTRA_APPWIDGET_ID)) {
			// The current value is passed as default, so a widget id extra of another type still
			// leaves -1.
			widgetId = i.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
		}
		// The result is set to cancelled up front, so any exit that does not later set another
		// result reports cancellation.
		activity.setResult(Activity.RESULT_CANCELED);

		// This must run before the screen is built, so the preferences read and write the
		// location's preference file.
		getPreferenceManager().setSharedPreferencesName(LocationUtils.getPreferencesName(activity, null));

		PreferenceScreen screen = getPreferenceManager().createPreferenceScreen(activity);

		// The key holds the widget id, so each widget has its own theme setting.
		final WidgetThemeDialogPreference theme = new WidgetThemeDialogPreference(activity, "widget_" + widgetId);
		// The id is passed as a string to the format.
		theme.setTitle(String.format(getString(R.string.widget_theme_title), widgetId + ""));
		theme.setIcon(R.mipmap.ic_launcher);
		theme.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// Rejects the change once the fragment is detached from its activity.
				if (!isAdded())
					return false;

				return true;
			}
		});
		screen.addPreference(theme);
		setPreferenceScreen(screen);

		boolean darkTheme = AppUtils.isDarkTheme(getContext(), "2");

		AppUtils.tintPreferences(getPreferenceScreen(), darkTheme, getResources().getColor(R.color.accent_material));
	}

	@Override
	public void onResume() {
		// The theme preference is refreshed on every resume to show its current value.
		super.onResume();

		((WidgetThemeDialogPreference) findPreference("widget_" + widgetId)).refresh();
	}

	@Override
	public boolean onPreferenceStartScreen(PreferenceFragmentCompat preferenceFragmentCompat, final PreferenceScreen preferenceScreen) {
		// Returning false leaves nested screens to the default handling.
		return false;
	}

	@Override
	public boolean onPreferenceDisplayDialog(PreferenceFragmentCompat preferenceFragmentCompat, Preference preference) {
		String key = preference.getKey();

		// The event is logged for every dialog request, even one that returns false below.
		Analytics analytics = Analytics.getInstance(getContext());
		Bundle params = new Bundle();
		params.putString("item_id", "widget_theme");
		analytics.logEvent("dialog", params);

		if (key != null) {
			// Looks up the location id that belongs to this widget id.
			String locid = LocationUtils.getLocationId(getContext(), widgetId);

			WidgetThemeDialogFragment f = new WidgetThemeDialogFragment();
			// The capacity of 1 is only a hint, and the bundle still takes all five values below.
			Bundle bundle = new Bundle(1);
			bundle.putString("key", preference.getKey());
			bundle.putString("locationId", locid);
			bundle.putInt("realWidgetId", widgetId);

			// Tells the dialog to close the activity too.
			bundle.putBoolean("closeActivity", true);
			f.setArguments(bundle);
			// The target fragment lets the dialog report back to this fragment.
			f.setTargetFragment(this, 0);
			f.show(getFragmentManager(), "android.support.v7.preference.PreferenceFragment.DIALOG");
			return true;
		}
		// A preference without a key falls back to the default dialog handling.
		return false;
	}

	@Override
	public Fragment getCallbackFragment() {
		// This fragment handles the start-screen and dialog callbacks itself.
		return this;
	}
}
