/*
 * Shows and edits the settings of one saved warning location, backed by a shared-preferences file
 * named for the location id taken from the starting intent. The same class serves the main screen
 * (null root key) and the two subscreens "config_alarm_more" and "config_filter_more"; each
 * subscreen opens as a fresh instance with that key as its root. onCreatePreferences wires
 * listeners that preview the sound, vibration and notification whenever a value changes. The map
 * and filter activities report back through onActivityResult, which stores coordinates and, when a
 * location is being added, either registers it or discards it. Unpurchased features show lock
 * entries that open a purchase dialog backed by a billing helper and a rewarded ad, and
 * updatePurchaseOptions unlocks them afterwards.
 */
package unnamed;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.backup.BackupManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Vibrator;
import android.provider.Settings;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.Preference.OnPreferenceChangeListener;
import androidx.preference.Preference.OnPreferenceClickListener;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceFragmentCompat.OnPreferenceDisplayDialogCallback;
import androidx.preference.PreferenceFragmentCompat.OnPreferenceStartScreenCallback;
import androidx.preference.PreferenceGroup;
import androidx.preference.PreferenceScreen;
import androidx.preference.SwitchPreference;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import de.syrero.unwetter.gm.R;
import de.syrero.android.core.config.IntegerDialogPreference;
import de.syrero.android.core.config.StringDialogPreference;
import de.syrero.android.core.config.TimeDialogPreference;
import de.syrero.android.core.widget.SimpleFragmentActivity;
import de.syrero.unwetter.gm.MapMaps;
import de.syrero.unwetter.gm.UnwetterActivity;
import de.syrero.unwetter.gm.config.WarningFilterActivity;
import de.syrero.unwetter.gm.service.AlarmService;
import de.syrero.unwetter.gm.util.TemporaryLicensingReminderJob;
import de.syrero.unwetter.gm.util.UnwetterLocationUtil;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Acts as its own start-screen and dialog callback, so taps on nested screens and dialog
 * preferences come back to onPreferenceStartScreen and onPreferenceDisplayDialog through
 * getCallbackFragment.
 */
public class LocationSettingsFragment extends BasePreferenceFragment implements
		AppConstants, OnPreferenceStartScreenCallback,
		OnPreferenceDisplayDialogCallback, DialogCreatorFragment {
	/**
	 * Host activity, cached in onCreatePreferences; the cast there assumes the host is a
	 * SimpleFragmentActivity.
	 */
	public SimpleFragmentActivity activity;

	/**
	 * Bound only when the root is "config_alarm_more"; the "time_cb" listener writes through them,
	 * so they stay null on the other screens.
	 */
	public TimeDialogPreference fromTimePreference;
	public TimeDialogPreference tillTimePreference;
	/**
	 * Id of the edited location, read from the "locationId" extra; it selects the preferences file
	 * and is the key for notifications, alarms and background checks.
	 */
	public String locationId = null;
	/**
	 * True while a new location is being created. It is set in onCreatePreferences and cleared
	 * once the map result for request code 3 arrives; delete checks it, and it picks request code
	 * 3 for the location entry.
	 */
	public boolean addingLocation = false;
	/**
	 * Set on the main screen only; onActivityResult casts it to EditTextPreference to show the
	 * name returned by the map.
	 */
	public Preference namePreference = null;
	/**
	 * Preview playback state. stopAlarmPlayback stops and clears both fields before any new
	 * preview starts, so previews never overlap.
	 */
	public Ringtone ringtone = null;
	public TtsPlayer ttsPlayer = null;
	/**
	 * Created lazily in showMoreSoundsDialog, also handed to the activity, and released and
	 * cleared in onDestroy.
	 */
	public PurchaseOptions billingHelper;
	public MoreSoundsDialog moreSoundsDialog;
	/**
	 * Built lazily by getAdHelper and kept for the fragment's lifetime.
	 */
	public RewardedAdController adHelper;

	/**
	 * Builds the managed dialog for id 99, the reset-to-defaults prompt. It returns null for any
	 * other id, and also when the fragment has no context. Each of the three exits logs a click
	 * event and calls removeDialog(99), so the activity drops the cached dialog and builds a fresh
	 * one on the next showDialog(99).
	 */
	@Override
	public Dialog createDialog(int id) {
		Context context = getContext();
		if (context == null)
			return null;
		MaterialAlertDialogBuilder builder;
		Dialog dialog;
		switch (id) {
		case 99:
			builder = new MaterialAlertDialogBuilder(context);
			builder.setMessage(R.string.defaults_prompt)
					.setPositiveButton(android.R.string.yes,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									Analytics tracker = Analytics
											.getInstance(getContext());
									Bundle data = new Bundle();
									data.putString("item_id", "defaults_yes");
									tracker.logEvent("click", data);

									Context context = getContext();
									SharedPreferences.Editor editor = getPreferenceManager()
											.getSharedPreferences().edit();
									// First every key in PREFERENCE_KEYS is wiped and applied,
									// then the defaults are written with the same editor and
									// applied again. Keys outside the list, such as the name and
									// the coordinates, survive the reset.
									for (String key : PREFERENCE_KEYS) {
										editor.remove(key);
									}
									editor.apply();

									// Re-enables warnings and clears the snooze hint, the same two
									// writes the enable switch makes when it is turned on.
									editor.putBoolean("enable_cb", true);
									editor.remove("snoozeHint");

									editor.putBoolean("time_cb", false);
									editor.putInt("time_pref_from", 0);
									editor.putInt("time_pref_till", 0);
									editor.putString(
											"filter_cb",
											WarningFilterActivity.getDefaultWarningFilter(getContext()));
									// bit mask with all seven days set
									editor.putInt("weekdays", 127);

									// Severity "2" and certainty "4" equal the fallbacks the
									// filter subscreen uses when it reads these keys, so a reset
									// value and an unset value show the same summary.
									editor.putString("severity_setting", "2");

									editor.putString("certainty_setting", "4");

									editor.putString("notification_setting",
											DEFAULT_NOTIFICATION_SETTING);
									editor.putString("vibration_setting",
											DEFAULT_VIBRATION_SETTING);
									editor.putString(
											"sound_setting",
											SoundPreferenceDialog
													.getDefaultSound(context));
									editor.apply();

									// Once the defaults are stored, the location's notification is
									// refreshed and its background check is rescheduled so both
									// pick up the new values.
									NotificationHelper.updateNotification(
											context, locationId, true);
									BackgroundCheckScheduler.schedule(context,
											locationId, "LocationFragment.defaults");
									// Reuses request code 522111, the code the enable switch uses
									// for the same permission. Asked before the restart, which
									// removes this fragment.
									if (!PermissionUtils.hasPermission(
											getContext(),
											Manifest.permission.POST_NOTIFICATIONS)) {
										requestPermissions(
												new String[] { Manifest.permission.POST_NOTIFICATIONS },
												522111);
									}
									getActivity().removeDialog(99);
									((SimpleFragmentActivity) getActivity())
											.restartFragment();
								}
							})
					.setNegativeButton(android.R.string.no,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									Analytics tracker = Analytics
											.getInstance(getContext());
									Bundle data = new Bundle();
									data.putString("item_id", "defaults_no");
									tracker.logEvent("click", data);

									getActivity().removeDialog(99);
								}
							})
					.setOnCancelListener(
							new DialogInterface.OnCancelListener() {
								@Override
								public void onCancel(DialogInterface dialog) {
									Analytics tracker = Analytics
											.getInstance(getContext());
									Bundle data = new Bundle();
									data.putString("item_id", "defaults_cancel");
									tracker.logEvent("click", data);

									getActivity().removeDialog(99);
								}
							}).setTitle(R.string.menu_defaults)
					.setIcon(R.drawable.ic_action_refresh);
			dialog = builder.create();

			// Logged once each time the dialog is created, separately from the click events of its
			// buttons.
			Analytics tracker = Analytics.getInstance(getContext());
			Bundle data = new Bundle();
			data.putString("item_id", "defaults");
			tracker.logEvent("dialog", data);

			return dialog;
		}
		return null;
	}

	/**
	 * Keys reset by the defaults dialog. "name", the coordinates and "enable_cb" are not included,
	 * so a reset keeps the location itself; only "enable_cb" is then written explicitly.
	 */
	public static final String PREFERENCE_KEYS[] = { "filter_cb", "weekdays",
			"notification_setting", "vibration_setting", "sound_setting",
			"time_cb", "time_pref_from", "time_pref_till", "severity_setting",
			"certainty_setting", "notificationColor" };

	/**
	 * Unlocks purchased features on whichever screen this instance shows. Only the alarm subscreen
	 * holds "alarms_buy2" and only the filter subscreen holds "alarms_buy3", so each block checks
	 * for its key first and does nothing when the key is absent. It is called from onResume when
	 * "more_sounds" is purchased, after a rewarded ad, and after a purchase completes.
	 */
	public void updatePurchaseOptions() {
		PreferenceScreen screen = getPreferenceScreen();
		if (screen.findPreference("alarms_buy2") != null) {
			PreferenceGroup soundsCategory = (PreferenceGroup) screen
					.findPreference("alarm_actions");
			soundsCategory
					.removePreference(screen.findPreference("alarms_buy2"));
		}
		if (screen.findPreference("alarms_buy3") != null) {
			PreferenceGroup categoryMore = (PreferenceGroup) findPreference("config_filter_more");
			categoryMore.removePreference(findPreference("shop3"));
			// Restores the normal tinted icons that replaced the lock icon, and re-enables the
			// three filter entries that onCreatePreferences disabled.
			boolean gridIcon = AppUtils.isDarkTheme(getContext(), "2");
			Preference severity = findPreference("severity_setting");
			severity.setIcon(NotificationHelper.getTintedDrawable(getContext(),
					gridIcon, R.drawable.ic_action_error));
			severity.setEnabled(true);
			Preference certainty = findPreference("certainty_setting");
			certainty.setIcon(NotificationHelper.getTintedDrawable(getContext(),
					gridIcon, R.drawable.ic_action_pie_chart));
			certainty.setEnabled(true);
			Preference weekdays = findPreference("weekdays");
			weekdays.setIcon(NotificationHelper.getTintedDrawable(getContext(),
					gridIcon, R.drawable.ic_action_today));
			weekdays.setEnabled(true);
		}
	}

	/**
	 * Opens the purchase dialog only while the fragment is visible. The rewarded ad starts loading
	 * first, so it can be ready if the user picks the temporary option.
	 */
	public void showMoreSoundsDialog() {
		if (!isVisible())
			return;

		getAdHelper().loadAd();

		FragmentManager fm = getFragmentManager();
		// Reuses the existing billing helper unless it was never created or has been released; a
		// new one is also shared with the activity through ActivityResultHost.
		if (billingHelper == null || billingHelper.isReleased()) {
			billingHelper = new PurchaseOptions(getActivity());
			// hand the billing helper to the activity
			((ActivityResultHost) getActivity())
					.setResult(billingHelper);
		}
		moreSoundsDialog = new MoreSoundsDialog();
		moreSoundsDialog.setup(billingHelper, true, true,
				new MoreSoundsCallback() {
					@Override
					public void onSelected(final String sku) {
						// The "temporary_full" choice shows a rewarded ad instead of buying; the
						// reward callback in getAdHelper then unlocks the features.
						if (sku.equals("temporary_full")) {
							getAdHelper().showWhenLoaded();
							return;
						}
						if (billingHelper == null) {
							return;
						}
						// startConnection may run later. The field is checked again because onDestroy
						// may have disposed and cleared it in the meantime.
						billingHelper.startConnection(new Runnable() {
							@Override
							public void run() {
								if (billingHelper == null
										|| billingHelper
												.isReleased())
									return;
								billingHelper.purchase(
										sku,
										new Runnable() {
											@Override
											public void run() {
												if (billingHelper == null)
													return;
												updatePurchaseOptions();
												// For the listed full-license SKUs, the
												// "reviewRequests" entry is removed from the global
												// preferences (the ones reached with a null location
												// id). Other SKUs only refresh the purchase options.
												if (sku.equals("full")
														|| sku.equals("full_playpass")
														|| sku.equals("subscription_full")
														|| sku.equals("sub_full_yearly_23")
														|| sku.equals("sub_full_weekly_26")
														|| sku.equals("sub_full_monthly_23")) {
													Context context = getContext();
													if (context != null) {
														SharedPreferences prefs = LocationUtils
																.getPreferences(
																		context,
																		null);
														SharedPreferences.Editor editor = prefs
																.edit();
														editor.remove("reviewRequests");
														editor.apply();
													}
												}
											}
										}, null);
							}
						}, null);
					}

					@Override
					public void cancel() {
					}
				}, AppUtils.isDarkTheme(getContext(), "2"),
				getResources().getColor(R.color.error_color_material_dark));
		moreSoundsDialog.show(fm, "more_sounds");
	}

	/**
	 * Creates the rewarded ad controller on first use and reuses it afterwards. A granted reward
	 * unlocks features through updatePurchaseOptions and schedules a reminder job; when an ad is
	 * ready, mobile ads are initialised for the activity.
	 */
	public RewardedAdController getAdHelper() {
		if (adHelper == null) {
			adHelper = new RewardedAdController(getActivity(),
					"ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX", null,
					new RewardedAdController.RewardCallback() {
						@Override
						public void onRewardGranted(String id) {
							updatePurchaseOptions();
							TemporaryLicensingReminderJob.scheduleReminder(getActivity());
						}
					}, new NativeAdLoader.AdReadyCallback() {
						@Override
						public void onReady(Context context) {
							UnwetterActivity.initMobileAds(getActivity());
						}
					});
		}
		return adHelper;
	}

	/**
	 * Opens the map for this location. Request code 3 means a new location is being added and 2
	 * means an existing one is changed; onActivityResult branches on these codes. A non-null array
	 * is read as longitude at index 0 and latitude at index 1.
	 */
	public void openLocationMap(boolean add, double[] location) {
		Intent intent = new Intent(activity, MapMaps.class);
		intent.setAction("none");
		intent.putExtra("locationId", locationId);
		if (location != null) {
			intent.putExtra("longitude_new", location[0]);
			intent.putExtra("latitude_new", location[1]);
		}
		startActivityForResult(intent, add ? 3 : 2);
	}

	/**
	 * Sets the switch title from its checked state, and returns quietly on screens that have no
	 * "enable_cb".
	 */
	public final void updateEnablePreferenceTitle() {
		SwitchPreference enablePreference = (SwitchPreference) findPreference("enable_cb");
		if (enablePreference == null)
			return;
		if (enablePreference.isChecked()) {
			enablePreference.setTitle(R.string.enable_warning);
		} else {
			enablePreference.setTitle(R.string.disable_warning);
		}
	}

	/**
	 * Stops any ringtone preview and drops the TTS player. It then stops the alarm service under
	 * the notification id that AlarmService.getNotificationId derives from this location and the
	 * fixed arguments. It is called before each new preview and before each test alarm.
	 */
	public void stopAlarmPlayback() {
		if (ringtone != null && ringtone.isPlaying())
			ringtone.stop();
		ringtone = null;
		if (ttsPlayer != null) {
			ttsPlayer.stop();
			ttsPlayer = null;
		}
		AlarmService
				.stop(getContext(), AlarmService.getNotificationId(locationId, "9_1_1", "6", null));
	}

	/**
	 * Builds the screen for rootKey: null gives the main screen, "config_alarm_more" the alarm
	 * options and "config_filter_more" the filter options. The preferences file name must be set
	 * before setPreferencesFromResource; otherwise the inflated preferences would read and write
	 * the default file instead of this location's file.
	 */
	@Override
	public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
		setHasOptionsMenu(true);

		activity = ((SimpleFragmentActivity) getActivity());

		Intent intent = activity.getIntent();
		if (intent.hasExtra("locationId"))
			locationId = intent.getStringExtra("locationId");

		getPreferenceManager().setSharedPreferencesName(
				LocationUtils.getPreferencesName(activity,
						locationId));

		String name = LocationUtils.getName(activity,
				locationId);
		activity.setTitle(name);

		// A location counts as being added only when the intent has "add" set and the stored name
		// is still the unnamed label. The notification refresh is skipped in that case.
		addingLocation = intent.getBooleanExtra("add", false)
				&& name.equals(getString(R.string.loc_unnamed));
		if (!addingLocation) {
			NotificationHelper.updateNotification(activity, locationId,
					false);
		}

		setPreferencesFromResource(R.xml.pref_location, rootKey);

		TypedValue themeStyle = new TypedValue();
		getActivity().getTheme().resolveAttribute(R.attr.preferenceTheme,
				themeStyle, true);

		// Without a preferenceTheme attribute nothing is wired and only an error is logged. The
		// themed context built here is used for the preferences created in code below.
		if (themeStyle.resourceId > 0) {
			Context context = new ContextThemeWrapper(getActivity(),
					themeStyle.resourceId);

			SharedPreferences sharedPref = getPreferenceManager()
					.getSharedPreferences();

			boolean gridIcon = AppUtils.isDarkTheme(context, "2");

			String category = rootKey;

			if (category == null) {
				namePreference = findPreference("name");
				namePreference
						.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
							@Override
							public boolean onPreferenceChange(Preference pref,
									Object newValue) {
								// Listeners return false once the fragment is detached, which
								// rejects the change so nothing is stored without a context.
								if (!isAdded())
									return false;
								String name = (String) newValue;
								activity.setTitle(name);
								pref.setSummary(name);
								NotificationHelper
										.registerNotificationChannels(activity);
								SharedPreferences sharedPref = getPreferenceManager()
										.getSharedPreferences();
								// Re-posting the notification with the current settings shows the
								// new name at once.
								NotificationHelper.showNotification(
										getContext(),
										locationId,
										name,
										Integer.parseInt(sharedPref
												.getString(
														"notification_setting",
														AppConstants.DEFAULT_NOTIFICATION_SETTING)),
										sharedPref.getString(
												"notificationColor",
												"0xFFFF0000"),
										SoundPreferenceDialog
												.getSoundSetting(getContext(),
														sharedPref), false);
								return true;
							}
						});

				namePreference.setSummary(name);

				Preference manualLocation = findPreference("location_manual");
				// The summary shows the stored attribution, which onActivityResult clears when a
				// new position is chosen.
				manualLocation.setSummary(getPreferenceManager()
						.getSharedPreferences().getString("attribution", null));

				updateEnablePreferenceTitle();

				findPreference("enable_cb")
						.setOnPreferenceChangeListener(
								new OnPreferenceChangeListener() {
									@Override
									public boolean onPreferenceChange(
											Preference preference, Object newValue) {
										boolean enabled = (Boolean) newValue;

										SharedPreferences sharedPref = getPreferenceManager()
												.getSharedPreferences();

										// Push registration is requested only when warnings are
										// turned on and the auto-disabled flag was set earlier.
										boolean registerPush = enabled
												&& sharedPref
														.getBoolean(
																"gcm_registration_auto_disabled",
																false);

										// The advanced alarm options are enabled only while
										// warnings are on; the setup further down applies the same
										// rule at startup, defaulting to enabled.
										findPreference("config_alarm_more")
												.setEnabled(enabled);

										if (enabled) {
											SharedPreferences.Editor editor = sharedPref
													.edit();
											editor.putBoolean("enable_cb", true);
											editor.remove("snoozeHint");
											editor.apply();
										}

										BackgroundCheckScheduler.scheduleCheck(
												getContext(), locationId,
												registerPush,
												"LocationFragment.enable");

										SharedPreferences prefs = LocationUtils
												.getPreferences(getContext(),
														null);
										// Asks for the notification permission when warnings are
										// enabled. Counter trace: stored values 0, 1 and 2 each
										// trigger an in-app request and become 1, 2 and 3. At 3
										// the app details settings page opens instead. Turning
										// warnings off removes the counter, so the next enable
										// starts again at 0.
										if (enabled
												&& !PermissionUtils
														.hasPermission(getContext(),
																Manifest.permission.POST_NOTIFICATIONS)) {
											int count = prefs
													.getInt("notificationPermissionRequested2",
															0);
											if (count > 2) {
												Intent intent = new Intent(
														Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
												Uri uri = Uri
														.fromParts("package",
																getContext()
																		.getPackageName(),
																null);
												intent.setData(uri);
												startActivityForResult(intent,
														522111);
											} else {
												requestPermissions(
														new String[] { Manifest.permission.POST_NOTIFICATIONS },
														522111);
												prefs.edit()
														.putInt("notificationPermissionRequested2",
																count + 1)
														.apply();
											}
										} else if (!enabled) {
											prefs.edit()
													.remove("notificationPermissionRequested2")
													.apply();
										}

										return true;
									}
								});

				PreferenceScreen moreConfig = (PreferenceScreen) findPreference("config_alarm_more");
				moreConfig
						.setIcon(NotificationHelper.getTintedDrawable(
								getContext(), gridIcon,
								R.drawable.ic_action_alarm_more));
				moreConfig.setEnabled(sharedPref.getBoolean("enable_cb", true));

				// For a new location the map opens right away, passing the current position if
				// LocationUtils returns one.
				if (addingLocation) {
					openLocationMap(true,
							LocationUtils.queryCurrentLocation(
									getContext(), null));
				}
			}

			if (category != null && category.equals("config_alarm_more")) {
				SwitchPreference time = (SwitchPreference) findPreference("time_cb");
				time.setIcon(NotificationHelper.tintDrawable(gridIcon,
						getResources().getDrawable(R.drawable.ic_action_time)));
				time.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
					@Override
					public boolean onPreferenceChange(Preference preference,
							Object newValue) {
						if (!isAdded())
							return false;
						boolean enabled = (Boolean) newValue;

						// On, the window starts as 7:00 to 23:00 (minutes of the day); off, equal
						// times mean no window.
						if (enabled) {
							fromTimePreference.setValue(7 * 60);
							fromTimePreference.persistValue();
							tillTimePreference.setValue(23 * 60);
							tillTimePreference.persistValue();
						} else {
							fromTimePreference.setValue(0);
							fromTimePreference.persistValue();
							tillTimePreference.setValue(0);
							tillTimePreference.persistValue();
						}

						return true;
					}
				});

				fromTimePreference = (TimeDialogPreference) findPreference("time_pref_from");
				tillTimePreference = (TimeDialogPreference) findPreference("time_pref_till");
				// The switch state is derived, not stored: it is checked exactly when start and
				// end differ. For example, 420 and 1380 give checked, while 0 and 0 give
				// unchecked.
				time.setChecked(fromTimePreference.getValue() != tillTimePreference
						.getValue());

				Preference noti = findPreference("notification_setting");
				noti.setIcon(NotificationHelper.tintDrawable(
						gridIcon,
						getResources().getDrawable(
								R.drawable.ic_action_notifications)));
				noti.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
					@Override
					public boolean onPreferenceChange(Preference preference,
							Object newValue) {
						if (!isAdded())
							return false;
						// The value is an index string into notification_summaries, for example
						// "0" selects its first entry. The preview notification is posted with the
						// new value, because the change listener runs before the value is stored.
						int value = Integer.parseInt((String) newValue);
						preference
								.setSummary(getResources().getStringArray(
										R.array.notification_summaries)[value]);
						SharedPreferences sharedPref = getPreferenceManager()
								.getSharedPreferences();
						NotificationHelper.showNotification(
								getContext(),
								locationId,
								LocationUtils.getName(getContext(),
										locationId),
								value,
								sharedPref.getString("notificationColor",
										"0xFFFF0000"),
								SoundPreferenceDialog.getSoundSetting(
										getContext(), sharedPref), true);
						return true;
					}
				});
				// At startup the same index lookup uses the stored value, or
				// DEFAULT_NOTIFICATION_SETTING when none is stored.
				noti.setSummary(getResources()
						.getStringArray(R.array.notification_summaries)[Integer
						.parseInt(sharedPref.getString("notification_setting",
								DEFAULT_NOTIFICATION_SETTING))]);

				ListPreference vibrate = (ListPreference) findPreference("vibration_setting");
				vibrate.setIcon(NotificationHelper.tintDrawable(gridIcon,
						getResources().getDrawable(R.drawable.ic_action_device_access_vibration_holo_dark)));
				vibrate.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
					@Override
					public boolean onPreferenceChange(Preference preference,
							Object newValue) {
						if (!isAdded())
							return false;
						int value = Integer.parseInt((String) newValue);
						preference
								.setSummary(getResources().getStringArray(
										R.array.vibration_types)[value]);

						// Only values above 0 play a test vibration.
						if (value > 0) {
							Vibrator vibrator = (Vibrator) getContext()
									.getSystemService(
											Context.VIBRATOR_SERVICE);
							NotificationHelper.vibrate(vibrator, value, "6");
						}
						return true;
					}
				});
				vibrate.setSummary(getResources()
						.getStringArray(R.array.vibration_types)[Integer
						.parseInt(sharedPref.getString("vibration_setting",
								DEFAULT_VIBRATION_SETTING))]);

				final Preference sound = findPreference("sound_setting");
				StringDialogPreference soundPref = (StringDialogPreference) sound;
				String settingValue = soundPref.getValue();
				// A stored "default" is replaced by the concrete default sound, so the summary and
				// dialog refer to an actual sound.
				if (settingValue != null && settingValue.equals("default")) {
					soundPref
							.setValue(SoundPreferenceDialog.getDefaultSound(activity));
				}
				sound.setIcon(NotificationHelper.tintDrawable(
						gridIcon,
						getContext().getResources().getDrawable(
								R.drawable.ic_action_notification_sound)));
				sound.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
					@Override
					public boolean onPreferenceChange(Preference preference,
							Object newValue) {
						if (!isAdded())
							return false;
						String soundValue = (String) newValue;
						// An empty string becomes null, which means no sound: the summary is
						// updated but nothing plays.
						if (soundValue != null) {
							if (soundValue.length() == 0)
								soundValue = null;
						}
						SoundPreferenceDialog.updateSummary(preference,
								soundValue);

						// The previous preview is stopped first so that two sounds never play
						// together.
						stopAlarmPlayback();

						if (soundValue != null) {
							Context context = getContext();

							// The TTS marker speaks the alarm title followed by text built from
							// test warning placeholders. Any other value is resolved to a playable
							// URI and played as a ringtone on the notification stream; nothing
							// plays if no ringtone is returned.
							if (soundValue.equals(SettingsFragment.ttsUri)) {
								Map<String, String> placeholders = SettingsFragment.buildTestWarningParams(
										getContext(), locationId);
								String text = context
										.getString(R.string.notification_alarm_title)
										+ " "
										+ AlarmService.createTtsString(
												getContext(), placeholders);

								ttsPlayer = TtsPlayer.getInstance();
								ttsPlayer.speak(
										context,
										text,
										AudioManager.STREAM_NOTIFICATION,
										"null",
										getString(R.string.pref_sound_title));
							} else {
								ringtone = RingtoneManager
										.getRingtone(
												context,
												Uri.parse(SoundPreferenceDialog
														.resolveFakeUri(
																context,
																soundValue)));

								if (ringtone != null) {
									ringtone.setStreamType(AudioManager.STREAM_NOTIFICATION);
									ringtone.play();
								}
							}
						}

						SharedPreferences sharedPref = getPreferenceManager()
								.getSharedPreferences();
						// soundValue is passed directly, because the new value is not yet
						// persisted while the change listener runs.
						NotificationHelper.showNotification(
								getContext(),
								locationId,
								LocationUtils.getName(getContext(),
										locationId),
								Integer.parseInt(sharedPref.getString(
										"notification_setting",
										DEFAULT_NOTIFICATION_SETTING)),
								sharedPref.getString("notificationColor",
										"0xFFFF0000"), soundValue, true);

						return true;
					}
				});
				SoundPreferenceDialog.updateSummary(
						sound,
						SoundPreferenceDialog
								.getSoundSetting(getContext(), sharedPref));
				// Tapping the sound entry also silences a preview that is still playing.
				sound.setOnPreferenceClickListener(new OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference preference) {
						stopAlarmPlayback();
						return true;
					}
				});

				ListPreference color = (ListPreference) findPreference("notificationColor");
				color.setIcon(NotificationHelper.tintDrawable(gridIcon,
						getResources().getDrawable(R.drawable.ic_action_color)));
				color.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
					@Override
					public boolean onPreferenceChange(Preference preference,
							Object newValue) {
						if (!isAdded())
							return false;
						String value = (String) newValue;
						// colorToStringResId maps the colour string to a label; at startup the
						// string "0xFFFF0000" is the fallback when no colour is stored.
						preference.setSummary(SettingsFragment.colorToStringResId(value));
						SharedPreferences sharedPref = getPreferenceManager()
								.getSharedPreferences();
						NotificationHelper.showNotification(
								getContext(),
								locationId,
								LocationUtils.getName(getContext(),
										locationId),
								Integer.parseInt(sharedPref.getString(
										"notification_setting",
										DEFAULT_NOTIFICATION_SETTING)),
								value,
								SoundPreferenceDialog
										.getSoundSetting(getContext(),
												sharedPref), true);
						return true;
					}
				});
				color.setSummary(SettingsFragment.colorToStringResId(sharedPref.getString(
						"notificationColor", "0xFFFF0000")));

				Preference override = findPreference("override_dnd");
				override.setIcon(NotificationHelper.tintDrawable(
						gridIcon,
						getContext().getResources().getDrawable(
								R.drawable.ic_action_warning)));
				// Refreshes the notification, then opens the do-not-disturb screen built for this
				// location through startActivitySafely.
				override.setOnPreferenceClickListener(new OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference preference) {
						if (!isAdded())
							return false;
						NotificationHelper
								.updateNotification(getContext(),
										locationId, false);
						AppUtils.startActivitySafely(getContext(),
								AppUtils.buildDndIntent(getContext(), null,
										locationId));
						return true;
					}
				});

				Preference test = findPreference("test_placeholder");
				test.setIcon(NotificationHelper.tintDrawable(gridIcon,
						getContext().getResources().getDrawable(
								R.drawable.ic_send)));

				// Without the "more_sounds" purchase, a lock entry "alarms_buy2" is added. Because
				// it is a screen with a child, tapping it reaches onPreferenceStartScreen, which
				// opens the purchase dialog.
				if (!FeatureGate.isPurchased(getContext(),
						"more_sounds")) {
					PreferenceCategory soundsCategory = (PreferenceCategory) findPreference("alarm_actions");
					Drawable icon = NotificationHelper.getColoredDrawable(
							getContext(), R.drawable.ic_sports_esports_black_24);

					PreferenceScreen pref = getPreferenceManager()
							.createPreferenceScreen(context);
					pref.setKey("alarms_buy2");
					pref.setTitle(getString(R.string.config_alarm_more));
					pref.setIcon(icon);
					pref.setSummary(getString(R.string.config_alarm_more_summary));

					Preference inAppBillingPlaceHolder = new Preference(
							context);
					inAppBillingPlaceHolder.setKey("placeholder");
					pref.addPreference(inAppBillingPlaceHolder);
					soundsCategory.addPreference(pref);
				}
			}
			if (category != null && category.equals("config_filter_more")) {
				IntegerDialogPreference weekdays = (IntegerDialogPreference) findPreference("weekdays");
			    weekdays.setIcon(NotificationHelper.tintDrawable(gridIcon,
                        getResources().getDrawable(R.drawable.ic_action_today)));
				weekdays.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
					@Override
					public boolean onPreferenceChange(Preference preference,
							Object newValue) {
						if (!isAdded())
							return false;
						// The weekday summary is rebuilt from the preference on each change and
						// once at setup.
						WeekdayUtils.updateSummary((IntegerDialogPreference) preference);
						return true;
					}
				});
				WeekdayUtils.updateSummary(weekdays);

				Preference severity = findPreference("severity_setting");
				final String[] labels = getResources().getStringArray(
						R.array.severity_descs);
				final String[] values = getResources().getStringArray(
						R.array.severity_values);
				// Summary lookup: labels[0] is the fallback, and the last index whose value
				// matches wins. For example, if values held {"1","2"} and "2" were chosen,
				// labels[1] would be shown.
				severity.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
					@Override
					public boolean onPreferenceChange(Preference preference,
							Object newValue) {
						if (!isAdded())
							return false;
						String value = (String) newValue;
						String summary = labels[0];
						for (int i = 0; i < values.length; i++) {
							if (values[i].equals(value))
								summary = labels[i];
						}
						preference.setSummary(summary);

						return true;
					}
				});
				// The same lookup runs at startup, with "2" as the value when none is stored.
				String settingValue = sharedPref.getString("severity_setting",
						"2");
				String summary = labels[0];
				for (int i = 0; i < values.length; i++) {
					if (values[i].equals(settingValue))
						summary = labels[i];
				}
				severity.setSummary(summary);

				Preference certainty = findPreference("certainty_setting");
				final String[] labels2 = getResources().getStringArray(
						R.array.certainty_descs);
				final String[] values2 = getResources().getStringArray(
						R.array.certainty_values);
				certainty
						.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
							@Override
							public boolean onPreferenceChange(
									Preference preference, Object newValue) {
								if (!isAdded())
									return false;
								String value = (String) newValue;
								String summary = labels2[0];
								for (int i = 0; i < values2.length; i++) {
									if (values2[i].equals(value))
										summary = labels2[i];
								}
								// Each "%" is doubled, so "90%" becomes "90%%"; a later format
								// pass over the summary then prints one percent sign instead of
								// reading a format specifier.
								preference.setSummary(summary.replaceAll("%",
										"%%"));

								return true;
							}
						});
				// Startup lookup for certainty, with "4" as the value when none is stored.
				settingValue = sharedPref.getString("certainty_setting", "4");
				summary = labels2[0];
				for (int i = 0; i < values2.length; i++) {
					if (values2[i].equals(settingValue))
						summary = labels2[i];
				}
				certainty.setSummary(summary.replaceAll("%", "%%"));

				// Without the purchase, a "shop3" category holding the "alarms_buy3" entry is
				// added, and severity, certainty and weekdays get the lock icon and are disabled.
				// updatePurchaseOptions reverses all of this.
				if (!FeatureGate.isPurchased(getContext(),
						"more_sounds")) {
					PreferenceScreen categoryMore = (PreferenceScreen) findPreference("config_filter_more");

					PreferenceCategory inAppBillingCat = new PreferenceCategory(
							context);
					inAppBillingCat.setTitle(R.string.purchases);
					inAppBillingCat.setKey("shop3");
					categoryMore.addPreference(inAppBillingCat);

					Drawable icon = NotificationHelper.getColoredDrawable(
							getContext(), R.drawable.ic_sports_esports_black_24);
					PreferenceScreen pref = getPreferenceManager()
							.createPreferenceScreen(context);
					pref.setKey("alarms_buy3");
					pref.setTitle(getString(R.string.config_alarm_more));
					pref.setIcon(icon);
					pref.setSummary(getString(R.string.config_alarm_more_summary));

					Preference inAppBillingPlaceHolder = new Preference(
							context);
					inAppBillingPlaceHolder.setKey("placeholder");
					pref.addPreference(inAppBillingPlaceHolder);
					inAppBillingCat.addPreference(pref);

					Drawable lockdrawable = NotificationHelper.tintDrawable(
							gridIcon, icon);

					Preference severityPreference = findPreference("severity_setting");
					Preference certaintyPreference = findPreference("certainty_setting");
					Preference weekdaysPreference = findPreference("weekdays");

					severityPreference.setIcon(lockdrawable);
					certaintyPreference.setIcon(lockdrawable);
					weekdaysPreference.setIcon(lockdrawable);

					severityPreference.setEnabled(false);
					certaintyPreference.setEnabled(false);
					weekdaysPreference.setEnabled(false);
				}
			}

			// Tints every icon on the finished screen with the text colour.
			AppUtils.tintPreferences(getPreferenceScreen(),
					gridIcon, getResources().getColor(R.color.text_color));
		} else {
			ErrorReporter.getInstance().log("Must specify preferenceTheme in theme");
		}
	}

	/**
	 * Handles the map results (2 for a change, 3 for an add) and the warning filter result (58,
	 * which needs nothing); all other codes go to the base class.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		switch (requestCode) {
		case 2:
		case 3:
			boolean ok = resultCode == Activity.RESULT_OK;
			SharedPreferences.Editor editor = getPreferenceManager()
					.getSharedPreferences().edit();

			// When adding, a cancelled map clears this location's whole preferences file, and a
			// confirmed one adds the id to the global "locations" set. The set returned by
			// getStringSet is copied because SharedPreferences does not allow editing the returned
			// instance.
			if (requestCode == 3) {
				if (!ok) {
					editor.clear();
				} else {
					SharedPreferences prefs = LocationUtils.getPreferences(
							activity, null);
					SharedPreferences.Editor editorGlobal = prefs.edit();
					Set<String> locations = prefs.getStringSet("locations",
							null);
					Set<String> locationsNew = null;
					if (locations == null)
						locationsNew = new HashSet<String>(1);
					else
						locationsNew = new HashSet<String>(locations);
					locationsNew.add(locationId);
					editorGlobal.putStringSet("locations", locationsNew);
					editorGlobal.apply();
				}
				addingLocation = false;
			}
			// A result with data stores the new coordinates as strings, drops the old attribution
			// and locality, and stamps the manual-location time.
			if (ok && intent != null) {
				editor.putString("latitude_new",
						intent.getStringExtra("latitude_new"));
				editor.putString("longitude_new",
						intent.getStringExtra("longitude_new"));
				editor.putString("attribution", null);
				LocationUtils.updateManualLocationTime(editor);
				editor.remove("locality");
				findPreference("location_manual").setSummary(null);

				if (requestCode == 3) {
					String name = intent.getStringExtra("name");
					// A blank or missing name falls back to the unnamed label. The name is applied
					// before the notification channels are re-registered, so the channels use it.
					if (name == null || name.trim().isEmpty())
						name = getString(R.string.loc_unnamed);
					editor.putString("name", name);
					editor.apply();
					((EditTextPreference) namePreference).setText(name);
					namePreference.setSummary(name);
					activity.setTitle(name);
					NotificationHelper.registerNotificationChannels(activity);
					NotificationHelper.updateNotification(activity, locationId,
							false);
				} else
					editor.apply();
			} else {
				editor.apply();
			}
			// An accepted position is reported to LocationUtils; a cancelled add closes the screen
			// once the cleared file has been applied.
			if (ok && intent != null) {
				LocationUtils.getInstance(activity).locationChanged(
						activity, locationId);
			} else if (requestCode == 3) {
				activity.finish();
			}
			break;
		case 58:
			break;
		default:
			super.onActivityResult(requestCode, resultCode, intent);
			break;
		}
	}

	/**
	 * Adds "defaults" (id 3) and "delete" (id 6), always shown in the action bar;
	 * onOptionsItemSelected dispatches on these ids.
	 */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		MenuItem item = menu.add(0, 3, 1, R.string.menu_defaults).setIcon(
				NotificationHelper.getColoredDrawable(getContext(), R.drawable.ic_action_refresh));
		item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		item = menu.add(0, 6, 2, R.string.menu_delete).setIcon(
				NotificationHelper.getColoredDrawable(getContext(), R.drawable.ic_action_discard));
		item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case 3:
			Analytics tracker = Analytics.getInstance(getContext());
			Bundle data = new Bundle();
			data.putString("item_id", "defaults");
			tracker.logEvent("menu", data);

			// Dialog 99 is the defaults prompt built in createDialog.
			getActivity().showDialog(99);
			return true;
		case 6:
			tracker = Analytics.getInstance(getContext());
			data = new Bundle();
			data.putString("item_id", "delete");
			tracker.logEvent("menu", data);

			// A location still being added has not joined the global list yet, so delete only
			// closes the screen. Otherwise the location is removed, its registration dropped, the
			// channels re-registered and the removal hooks run before finishing.
			if (!addingLocation) {
				UnwetterLocationUtil.remove(getContext(),
						locationId);
				// mode 0: its registration is removed now, not at its next check
				WeatherAlertRegistrar.getInstance(activity).registerLocation(
						locationId, 0, false, new StringBuilder());
				NotificationHelper.registerNotificationChannels(activity);
				AppUtils.onLocationRemoved(activity, null, locationId);
			}
			activity.finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Catches purchases or rewards that completed while the screen was hidden.
		if (FeatureGate.isPurchased(getContext(),
				"more_sounds")) {
			updatePurchaseOptions();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Preferences may have changed, so the backup service is told that data changed on every
		// pause; the purchase dialog is dismissed at the same time.
		BackupManager bm = new BackupManager(getContext());
		bm.dataChanged();
		if (moreSoundsDialog != null)
			moreSoundsDialog.dismiss();
	}

	@Override
	public void onDestroy() {
		// Releases billing and passes the now-null field to the activity, so the activity stops
		// holding the released helper.
		super.onDestroy();
		if (billingHelper != null) {
			billingHelper.release();
			billingHelper = null;
			((ActivityResultHost) getActivity())
					.setResult(billingHelper);
		}
	}

	/**
	 * Logs the opened key, then handles taps on nested screens. Returning false leaves navigation
	 * to the library's default.
	 */
	@Override
	public boolean onPreferenceStartScreen(PreferenceFragmentCompat caller,
			PreferenceScreen pref) {
		Analytics tracker = Analytics.getInstance(getContext());
		Bundle data = new Bundle();
		data.putString("item_id", "location_"
				+ pref.getKey());
		tracker.logEvent("preferenceStart", data);

		if (pref.getKey() != null) {
			if (pref.getKey().equals("location_manual")) {
				openLocationMap(addingLocation, null);
				return true;
			} else if (pref.getKey().equals("warning_filter")) {
				Intent intent = new Intent(activity,
						WarningFilterActivity.class);
				intent.setAction("none");
				intent.putExtra("locationId", locationId);
				startActivityForResult(intent, 58);
				return true;
			} else if (pref.getKey().equals("test_placeholder")) {
				// Test alarm: previews are stopped first, then AlarmService runs with this
				// location's preferences and the test placeholders.
				stopAlarmPlayback();

				Map<String, String> placeholders = SettingsFragment.buildTestWarningParams(
						getContext(), locationId);

				AlarmService.start(
						getContext(),
						locationId,
						getPreferenceManager().getSharedPreferences(),
						placeholders, true);
				return true;
			} else if (pref.getKey() != null
					&& (pref.getKey().equals("alarms_buy2") || pref.getKey()
							.equals("alarms_buy3"))) {
				showMoreSoundsDialog();
				return true;
			} else if (pref.getKey().equals("config_alarm_more")
					|| pref.getKey().equals("config_filter_more")) {
				// A subscreen opens as a new instance with the key as its preference root,
				// replacing the fragment in the container. The back-stack entry lets Back return
				// to the main screen.
				LocationSettingsFragment prefs = new LocationSettingsFragment();
				Bundle args = new Bundle(1);
				args.putString(
						PreferenceFragmentCompat.ARG_PREFERENCE_ROOT,
						pref.getKey());
				prefs.setArguments(args);
				getActivity().getSupportFragmentManager()
						.beginTransaction()
						.replace(R.id.fragmentActivity, prefs)
						.addToBackStack(null).commit();
				return true;
			}
		}
		return false;
	}

	/**
	 * Shows the custom dialogs for time, sound and weekdays, each given the key and this fragment
	 * as its target. Without the purchase, the notification, vibration and colour lists open with
	 * a boolean array marking which choices are enabled. Any other key returns false, leaving the
	 * dialog to the base class.
	 */
	@Override
	public boolean onPreferenceDisplayDialog(PreferenceFragmentCompat caller,
			Preference pref) {
		Analytics tracker = Analytics.getInstance(getContext());
		Bundle data = new Bundle();
		data.putString("item_id", "location_"
				+ pref.getKey());
		tracker.logEvent("dialog", data);

		if (pref.getKey().equals("time_pref_from")
				|| pref.getKey().equals("time_pref_till")) {
			TimeDialog fragment = new TimeDialog();
			Bundle args = new Bundle(1);
			args.putString("key", pref.getKey());
			fragment.setArguments(args);
			fragment.setTargetFragment(this, 0);
			fragment.show(getFragmentManager(),
					"android.support.v7.preference.PreferenceFragment.DIALOG");
			return true;
		} else if (pref.getKey().equals("sound_setting")) {
			SoundPreferenceDialog fragment = new SoundPreferenceDialog();
			Bundle args = new Bundle(1);
			args.putString("key", pref.getKey());
			fragment.setArguments(args);
			fragment.setTargetFragment(this, 0);
			fragment.show(getFragmentManager(),
					"android.support.v7.preference.PreferenceFragment.DIALOG");
			return true;
		} else if (pref.getKey().equals("weekdays")) {
			WeekdayUtils fragment = new WeekdayUtils();
			Bundle args = new Bundle(1);
			args.putString("key", pref.getKey());
			args.putInt("icon", R.drawable.ic_action_today);
			fragment.setArguments(args);
			fragment.setTargetFragment(this, 0);
			fragment.show(getFragmentManager(),
					"android.support.v7.preference.PreferenceFragment.DIALOG");
			return true;
		} else if (!FeatureGate.isPurchased(
				getContext(), "more_sounds")) {
			if (pref.getKey().equals("notification_setting")) {
				DisabledItemsDialogFragment fragment = DisabledItemsDialogFragment
						.newInstance(pref.getKey());
				fragment.getArguments().putBooleanArray("enabled",
						SettingsFragment.notificationChoiceEnabled);
				fragment.setTargetFragment(this, 0);
				fragment.show(getFragmentManager(),
						"android.support.v7.preference.PreferenceFragment.DIALOG");
				return true;
			} else if (pref.getKey().equals("vibration_setting")) {
				DisabledItemsDialogFragment fragment = DisabledItemsDialogFragment
						.newInstance(pref.getKey());
				fragment.getArguments().putBooleanArray("enabled",
						SettingsFragment.vibrationChoiceEnabled);
				fragment.setTargetFragment(this, 0);
				fragment.show(getFragmentManager(),
						"android.support.v7.preference.PreferenceFragment.DIALOG");
				return true;
			} else if (pref.getKey().equals("notificationColor")) {
				DisabledItemsDialogFragment fragment = DisabledItemsDialogFragment
						.newInstance(pref.getKey());
				fragment.getArguments().putBooleanArray("enabled",
						SettingsFragment.colorChoiceEnabled);
				fragment.setTargetFragment(this, 0);
				fragment.show(getFragmentManager(),
						"android.support.v7.preference.PreferenceFragment.DIALOG");
				return true;
			}
		}
		return false;
	}

	/**
	 * PreferenceFragmentCompat asks for the fragment that implements its start-screen and dialog
	 * callbacks; returning this routes them to the two methods above.
	 */
	@Override
	public Fragment getCallbackFragment() {
		return LocationSettingsFragment.this;
	}
}
