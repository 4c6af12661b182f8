/*
 * Builds and drives the settings screen as one preference fragment. With no root key it shows the
 * main hierarchy; with root key "config_alarm_more" or "config_filter_more" it shows that
 * subscreen, which onPreferenceStartScreen opens as a fresh instance pushed on the back stack.
 * onCreatePreferences binds the preferences file chosen by LocationUtils, loads the XML and wires
 * change listeners that refresh summaries and preview notifications, vibration or sound. Screen
 * taps, dialog requests, activity results and permission results all come back through callbacks
 * that keep the automatic-location switch and the manual location entry in step. Purchases and
 * rewarded ads both end in updateShopPreferences, which removes the buy entries and unlocks the
 * filter items.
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
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.provider.Settings;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceGroup;
import androidx.preference.PreferenceScreen;
import androidx.preference.SwitchPreference;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import de.syrero.unwetter.gm.R;
import de.syrero.android.core.config.IntegerDialogPreference;
import de.syrero.android.core.config.StringDialogPreference;
import de.syrero.android.core.config.TimeDialogPreference;
import de.syrero.android.core.widget.MainFragmentActivity;
import de.syrero.android.core.widget.SimpleFragmentActivity;
import de.syrero.unwetter.gm.MapMaps;
import de.syrero.unwetter.gm.UnwetterActivity;
import de.syrero.unwetter.gm.config.WarningFilterActivity;
import de.syrero.unwetter.gm.service.AlarmService;
import de.syrero.unwetter.gm.util.TemporaryLicensingReminderJob;
import de.syrero.unwetter.gm.weather.WeatherLauncher;

import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The preference library routes screen starts and dialog displays here through the two
 * PreferenceFragmentCompat callbacks. The class also serves as the LocationPermissionDialog
 * callback (onManual, onAbort) and as the DialogCreatorFragment that builds dialog 99.
 */
public class SettingsFragment extends BasePreferenceFragment implements PreferenceFragmentCompat.OnPreferenceStartScreenCallback, PreferenceFragmentCompat.OnPreferenceDisplayDialogCallback, AppConstants, ActivityCompat.OnRequestPermissionsResultCallback, DialogCreatorFragment, LocationPermissionDialog.PermissionCallback {

    /**
     * Keys that resetToDefaults removes before it writes the default values. "locality" is removed
     * there separately, and "enable_cb" is not in this list but is rewritten afterwards.
     */
    public static final String[] preferenceKeys = {"map_type", "theme", "weather_shortcut", "location_main_automatic", "filter_cb", "weekdays", "notification_setting", "vibration_setting", "sound_setting", "time_cb", "time_pref_from", "time_pref_till", "severity_setting", "certainty_setting", "notificationColor"};

    /**
     * Passed as the "enabled" array to DisabledItemsDialogFragment for "notification_setting" when
     * "more_sounds" is not purchased. Of its three flags only the second is true.
     */
    public static final boolean[] notificationChoiceEnabled = new boolean[]{false, true, false};

    /**
     * The "enabled" array for "vibration_setting" without the "more_sounds" purchase. Of its five
     * flags only the first and fourth are true.
     */
    public static final boolean[] vibrationChoiceEnabled = new boolean[]{true, false, false, true, false};

    /**
     * The "enabled" array for "notificationColor" without the purchase. On API 26 (O) and later it
     * has four entries, on older releases five. Only the third entry is true on API 26 and later,
     * and the third and fifth on older releases.
     */
    public static final boolean[] colorChoiceEnabled = AppUtils.getSdkInt() >= Build.VERSION_CODES.O ? new boolean[]{false, false, true, false} : new boolean[]{false, false, true, false, true};

    /**
     * A marker value for the sound setting, built once from a fixed scheme and authority. The
     * sound listener compares the chosen value to it and speaks text instead of playing a
     * ringtone.
     */
    public static final String ttsUri = new Uri.Builder().scheme("http").authority("unwetter.tts.speech.uri").build().toString();

    /**
     * Host activity, assigned in onCreatePreferences. It must be a SimpleFragmentActivity, because
     * the cast there and in the defaults dialog requires it.
     */
    public SimpleFragmentActivity activity;
    /**
     * Assigned only on the "config_alarm_more" screen. The "time_cb" listener uses both time
     * fields, so they stay null on other screens.
     */
    public TimeDialogPreference fromTimePreference;
    public TimeDialogPreference tillTimePreference;
    /**
     * Both are opened in onCreatePreferences. resetToDefaults reuses the single editor for its two
     * apply batches.
     */
    public SharedPreferences preferences;
    public SharedPreferences.Editor editor;
    public Analytics analytics;
    /**
     * Created on demand in showMoreSounds, then released and set to null in onDestroy.
     */
    public PurchaseOptions billingHelper;
    /**
     * Kept so that onPause can dismiss the dialog.
     */
    public MoreSoundsDialog moreSoundsDialog;
    public RewardedAdController adHelper;
    /**
     * Hold the sound preview that is currently running. stopRingtone stops both and clears them.
     */
    public Ringtone ringtone = null;
    public TtsPlayer ttsPlayer = null;
    /**
     * Set only on the root screen, where rootKey is null. The location callbacks that use them run
     * from that screen.
     */
    public Preference locationPreference = null;
    public SwitchPreference locationSwitch = null;

    /**
     * Builds the string map of a sample warning, used by the test alarm and the spoken preview.
     * The region is the first one found at the current location; with none, it falls back to id
     * "-1" and the example region name. validFrom is the next hour at minute 30, and validTo is
     * eight hours later at minute 0. Example at 14:10: 15:10, then 15:30, then 23:30, then 23:00.
     * Seconds and milliseconds carry over from the current time.
     */
    public static Map<String, String> buildTestWarningParams(Context context, String id) {
        Map<String, String> result = new HashMap<>();

        List<RegionData> regions = RegionLoader.loadRegionsAt(context, LocationUtils.queryCurrentLocation(context, id));
        String identifier = "-1";
        String regionName = context.getString(R.string.region_example);
        // The break makes only the first region count. An empty list keeps the fallback values.
        for (RegionData regionData : regions) {
            identifier = regionData.getRegionId();
            regionName = regionData.getRegionName();
            break;
        }
        // These fixed values also appear in stopRingtone's notification id and in the vibration
        // preview, so the preview it starts can be stopped again.
        String warningTypeId = "9_1_1";
        String severity = "6";
        String certainty = "1";
        Calendar now = Calendar.getInstance();
        long from = now.getTimeInMillis();
        result.put("regionId", identifier);
        result.put("regionName", regionName);
        // The publish time is stored as epoch milliseconds in decimal text.
        result.put("published", String.valueOf(from));
        result.put("warningTypeId", warningTypeId);
        result.put("severity", severity);
        result.put("certainty", certainty);
        result.put("text", context.getString(R.string.warning_example_text));

        Calendar calendar = Calendar.getInstance();

        // Calendar rolls past midnight by itself. From 20:45 this gives 21:30, and validTo becomes
        // 05:00 on the next day.
        calendar.add(Calendar.HOUR_OF_DAY, 1);
        calendar.set(Calendar.MINUTE, 30);
        result.put("validFrom", Long.toString(calendar.getTimeInMillis()));
        calendar.add(Calendar.HOUR_OF_DAY, 8);
        calendar.set(Calendar.MINUTE, 0);
        result.put("validTo", Long.toString(calendar.getTimeInMillis()));
        return result;
    }

    /**
     * Turns a stored color string into the summary's string resource. "-1" is taken as -1; any
     * other value has "0x" replaced by "#" and goes to Color.parseColor. For example, "0xFFFF0000"
     * becomes "#FFFF0000", which is Color.RED and gives color_red. A value matching none of the
     * four colors, including -1, gives color_none. Color.parseColor throws
     * IllegalArgumentException on text it cannot parse.
     */
    public static int colorToStringResId(String value) {
        int val;
        if (value.equals("-1")) {
            val = -1;
        } else {
            val = Color.parseColor(value.replace("0x", "#"));
        }
        if (val == Color.YELLOW) {
            return R.string.color_yellow;
        } else if (val == 0xffffa500) {
            return R.string.color_orange;
        } else if (val == Color.RED) {
            return R.string.color_red;
        } else if (val == 0xff800080) {
            return R.string.color_purple;
        } else {
            return R.string.color_none;
        }
    }

    /**
     * Removes the purchase entries that onCreatePreferences adds when "more_sounds" is not
     * purchased. Each block runs only if its entry is on the screen this instance loaded:
     * "alarms_buy2" exists only on the alarm subscreen and "alarms_buy3" only on the filter
     * subscreen. Calling it again after removal does nothing.
     */
    public void updateShopPreferences() {
        PreferenceScreen prefs = getPreferenceScreen();

        if (prefs.findPreference("alarms_buy2") != null) {
            PreferenceGroup cat = (PreferenceGroup) prefs.findPreference("alarm_actions");
            cat.removePreference(prefs.findPreference("alarms_buy2"));
        }
        if (prefs.findPreference("alarms_buy3") != null) {
            // Removing the "shop3" category also takes away the "alarms_buy3" screen inside it.
            PreferenceGroup cat = (PreferenceGroup) findPreference("config_filter_more");
            cat.removePreference(findPreference("shop3"));
            // "2" is the same theme fallback that the theme summary and resetToDefaults use.
            boolean dark = AppUtils.isDarkTheme(getContext(), "2");
            Drawable drawable;
            Preference p;

            // Undoes the lock from onCreatePreferences: the store icon becomes each entry's own
            // icon, and the entry is enabled again.
            p = findPreference("severity_setting");
            drawable = NotificationHelper.getTintedDrawable(getContext(), dark, R.drawable.alert_circle);
            p.setIcon(drawable);
            p.setEnabled(true);
            p = findPreference("certainty_setting");
            drawable = NotificationHelper.getTintedDrawable(getContext(), dark, R.drawable.certainty);
            p.setIcon(drawable);
            p.setEnabled(true);
            p = findPreference("weekdays");
            drawable = NotificationHelper.getTintedDrawable(getContext(), dark, R.drawable.calendar);
            p.setIcon(drawable);
            p.setEnabled(true);
        }
    }

    /**
     * Looks up the nested "locations" screen. Only when open is true and the screen exists does it
     * go through onPreferenceStartScreen, which starts LocationsPreferenceFragment in a new
     * activity.
     */
    public void openLocations(boolean open) {
        PreferenceScreen screen = getPreferenceScreen();
        screen = (PreferenceScreen) screen.findPreference("locations");
        if (screen != null && open)
            onPreferenceStartScreen(SettingsFragment.this, screen);
    }

    /**
     * Builds the reset-to-defaults confirmation for id 99, which onOptionsItemSelected shows
     * through the activity's managed dialogs. Any other id, or a fragment not attached to a
     * context, returns null. Every button and cancel path logs its own analytics event, then calls
     * removeDialog so the next showDialog(99) builds a new dialog.
     */
    @Override
    public Dialog createDialog(final int id) {
        if (getContext() == null)
            return null;

        switch (id) {
            case 99:

                MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(getContext());
                builder.setMessage(R.string.default_values_message).setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        Bundle bundle = new Bundle();
                        bundle.putString("item_id", "defaults_yes");
                        analytics.logEvent("click", bundle);

                        // The reset must come first, because the notification, location-service
                        // and background-check calls after it read the stored values.
                        resetToDefaults();

                        Context context = getContext();

                        NotificationHelper.updateNotification(context, null, true);
                        LocationUtils.checkLocationService(context, "SettingsFragment.defaults");
                        BackgroundCheckScheduler.schedule(context, null, "SettingsFragment.defaults");


                        getActivity().removeDialog(id);
                        ((SimpleFragmentActivity) getActivity()).restartFragment();
                    }
                }).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Bundle bundle = new Bundle();
                        bundle.putString("item_id", "defaults_no");
                        analytics.logEvent("click", bundle);

                        getActivity().removeDialog(id);
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        Bundle bundle = new Bundle();
                        bundle.putString("item_id", "defaults_cancel");
                        analytics.logEvent("click", bundle);
                        getActivity().removeDialog(id);
                    }
                }).setTitle(R.string.default_values).setIcon(R.drawable.default_values);
                // This event is logged when the dialog is built, apart from the click events of
                // its buttons.
                Bundle bundle = new Bundle();
                bundle.putString("item_id", "defaults");
                analytics.logEvent("dialog", bundle);

                return builder.create();
        }
        return null;
    }

    /**
     * Opens the purchase dialog, but only while the fragment is visible. It starts loading the
     * rewarded ad first, so the ad can be shown at once if the temporary unlock is chosen. A
     * billing helper is created when none exists or the old one was released, and it is registered
     * with the host activity so purchase results reach it. A store purchase runs startConnection,
     * then purchase, then a callback that refreshes the shop entries.
     */
    public void showMoreSounds() {
        if (!isVisible())
            return;

        getAdHelper().loadAd();

        FragmentManager fragmentManager = getFragmentManager();

        if (billingHelper == null || billingHelper.isReleased()) {
            billingHelper = new PurchaseOptions(getActivity());
            // The host activity must implement ActivityResultHost, or this cast throws
            // ClassCastException.
            ActivityResultHost host = (ActivityResultHost) getActivity();
            host.setResult(billingHelper);
        }

        moreSoundsDialog = new MoreSoundsDialog();
        moreSoundsDialog.setup(billingHelper, true, true, new MoreSoundsCallback() {
            @Override
            public void onSelected(final String sku) {
                // The temporary unlock comes from a rewarded ad, not from a store purchase. The
                // grant is handled in getAdHelper's reward callback. The ad loading since
                // showMoreSounds is shown once it is there.
                if (sku.equals("temporary_full")) {
                    getAdHelper().showWhenLoaded();
                } else {
                    // onDestroy sets billingHelper to null, and the dialog can still call back
                    // after that.
                    if (billingHelper == null) {
                        return;
                    }

                    billingHelper.startConnection(new Runnable() {
                        @Override
                        public void run() {
                            // Checked again inside the connection callback, because the fragment
                            // can be destroyed while the connection is being made.
                            if (billingHelper == null || billingHelper.isReleased()) {
                                return;
                            }
                            billingHelper.purchase(sku, new Runnable() {
                                @Override
                                public void run() {
                                    if (billingHelper == null) {
                                        return;
                                    }

                                    updateShopPreferences();
                                    // Only these full-unlock SKUs also clear the "reviewRequests"
                                    // entry in the location preferences file.
                                    if (sku.equals("full") || sku.equals("full_playpass") || sku.equals("subscription_full") || sku.equals("sub_full_yearly_23") || sku.equals("sub_full_weekly_26") || sku.equals("sub_full_monthly_23")) {
                                        openLocations(false);

                                        SharedPreferences preferences = LocationUtils.getPreferences(getContext(), null);
                                        SharedPreferences.Editor editor = preferences.edit();
                                        editor.remove("reviewRequests");
                                        editor.apply();
                                    }
                                }
                            }, null);
                        }
                    }, null);

                }
            }

            @Override
            public void cancel() {

            }
        }, AppUtils.isDarkTheme(getContext(), "2"), getResources().getColor(R.color.colorAccent));
        // Shown through getFragmentManager under the "more_sounds" tag; onPause dismisses it.
        moreSoundsDialog.show(fragmentManager, "more_sounds");
    }

    /**
     * Returning this makes the preference library send onPreferenceStartScreen and
     * onPreferenceDisplayDialog to this fragment.
     */
    @Override
    public Fragment getCallbackFragment() {
        return this;
    }

    // Maps a stored map type to the index of its name in the map type array.
    public int mapTypeToIndex(int type) {
        // Traced: stored 3, the default, gives index 1; 2 gives 2; 4 gives 3; 5 gives 4. Any other
        // value, such as 1, gives 0.
        switch (type) {
            case 2:
                return 2;
            case 3:
                return 1;
            case 4:
                return 3;
            case 5:
                return 4;
            default:
                return 0;
        }
    }

    /**
     * Creates the rewarded-ad controller on first use and reuses it afterwards. When the reward is
     * granted, it refreshes the shop entries and schedules the licensing reminder. When an ad is
     * ready, it initializes mobile ads for the activity.
     */
    public RewardedAdController getAdHelper() {
        if (adHelper == null) {
            adHelper = new RewardedAdController(getActivity(), "ca-app-pub-0000000000000000/0000000000", null, new RewardedAdController.RewardCallback() {
                @Override
                public void onRewardGranted(String error) {
                    updateShopPreferences();
                    openLocations(false);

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
     * Shows the location permission rationale as a child fragment. The arguments carry only
     * resource ids and colors. This fragment implements the dialog's PermissionCallback.
     */
    public void showLocationPermissionDialog() {
        LocationPermissionDialog dialog = new LocationPermissionDialog();
        // The capacity given to Bundle is only a starting size; the five entries still fit.
        Bundle arguments = new Bundle(1);
        arguments.putInt("resMotivation", R.string.permission_request_location);
        arguments.putInt("colorMotivation", getResources().getColor(R.color.color1));
        arguments.putString("colorSmall", AppUtils.getColorHex(getActivity(), R.color.color5));
        arguments.putInt("resImage", R.drawable.map);
        arguments.putInt("resIcon", R.drawable.location_waypoint);
        dialog.setArguments(arguments);
        dialog.show(getChildFragmentManager(), "locationPermission");
    }

    /**
     * The parameter works as "automatic location is on": true disables the manual location entry,
     * and false enables it.
     */
    public void setLocationPreferenceEnabled(boolean granted) {
        locationPreference.setEnabled(!granted);
    }

    /**
     * Opens the map picker. Request code 3 marks that automatic location is being turned off, and
     * onActivityResult then also updates the switch; code 2 is a plain manual change. The location
     * array is read as longitude at index 0 and latitude at index 1, and a null array sends no
     * coordinates.
     */
    public void startMapActivity(boolean switchesAutomaticOff, double[] location) {
        Intent mapIntent = new Intent(this.activity, MapMaps.class);
        mapIntent.setAction("none");
        mapIntent.putExtra("locationId", (String) null);
        if (location != null) {
            mapIntent.putExtra("longitude_new", location[0]);
            mapIntent.putExtra("latitude_new", location[1]);
        }
        startActivityForResult(mapIntent, switchesAutomaticOff ? 3 : 2);
    }

    /**
     * Resets the settings in two batches on the shared editor. First it removes every listed key
     * and "locality", then it writes the defaults. It then applies the default night mode,
     * disables the weather launcher component, and asks for notification permission if it is
     * missing.
     */
    public void resetToDefaults() {
        for (String setting : preferenceKeys) {
            editor.remove(setting);
        }
        editor.remove("locality");
        editor.apply();

        // "3" matches the map-type summary fallback, so the summary shows array index 1.
        editor.putString("map_type", "3");
        editor.putBoolean("location_main_automatic", true);
        editor.putBoolean("enable_cb", true);
        editor.remove("snoozeHint");

        editor.putBoolean("time_cb", false);
        // Equal start and end times of 0 make the "time_cb" switch come up unchecked on the alarm
        // subscreen.
        editor.putInt("time_pref_from", 0);
        editor.putInt("time_pref_till", 0);

        String filter = WarningFilterActivity.getDefaultWarningFilter(getContext());
        editor.putString("filter_cb", filter);

        // 127 sets the seven low bits, one for each weekday.
        editor.putInt("weekdays", 127); //all

        // These match the fallbacks that the filter subscreen uses for its severity and certainty
        // summaries.
        editor.putString("severity_setting", "2");
        editor.putString("certainty_setting", "4");

        editor.putString("notification_setting", AppConstants.DEFAULT_NOTIFICATION_SETTING);
        editor.putString("vibration_setting", AppConstants.DEFAULT_VIBRATION_SETTING);
        editor.putString("sound_setting", SoundPreferenceDialog.getDefaultSound(getContext()));
        editor.apply();
        AppCompatDelegate.setDefaultNightMode(AppUtils.getNightMode("2"));

        AppUtils.setComponentEnabled(activity, WeatherLauncher.class, false);

        if (!PermissionUtils.hasPermission(getContext(), Manifest.permission.POST_NOTIFICATIONS)) {
            // onRequestPermissionsResult has no case for 522111, so the answer is not handled
            // there.
            requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 522111);

        }
    }

    /**
     * Stops every preview that may be playing: the ringtone, text-to-speech, and the alarm-service
     * notification of the sample warning. That notification id comes from the same "9_1_1" and "6"
     * as buildTestWarningParams, so it matches the test alarm started from "test_placeholder". The
     * ringtone field is cleared even when nothing was playing.
     */
    public void stopRingtone() {

        if (ringtone != null) {
            if (ringtone.isPlaying()) {
                ringtone.stop();
            }
        }
        ringtone = null;

        if (ttsPlayer != null) {
            ttsPlayer.stop();
            ttsPlayer = null;
        }

        AlarmService.stop(getContext(), AlarmService.getNotificationId(null, "9_1_1", "6", null));

    }

    /**
     * Replays the permission result 1122 with empty arrays. The switch and manual entry then
     * follow the real permission state, and the empty grant array keeps the rationale dialog from
     * opening again.
     */
    @Override
    public void onAbort(boolean activity) {
        this.onRequestPermissionsResult(1122, new String[0], new int[0]);
    }

    /**
     * Handles the map picker (codes 2 and 3), the warning filter (58) and code 1122, which is
     * treated like a permission answer. Any other code goes to the superclass.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 2 || requestCode == 3) {
            // Only RESULT_OK counts as success. Cancelling the map picker keeps the stored
            // coordinates.
            boolean status = (resultCode == Activity.RESULT_OK);
            SharedPreferences sharedPrefs = getPreferenceManager().getSharedPreferences();
            SharedPreferences.Editor editor = sharedPrefs.edit();
            // For code 3 the automatic setting becomes the opposite of success. Example: the user
            // switches automatic off and then backs out of the map. status is false, so
            // location_main_automatic goes back to true, the switch is checked again and the
            // manual entry is disabled.
            if (requestCode == 3) {
                editor.putBoolean("location_main_automatic", !status);
                editor.remove("locality");
                locationSwitch.setChecked(!status);
                setLocationPreferenceEnabled(!status);
            }
            if (status && data != null) {
                // The coordinates come back as string extras. Clearing "attribution" and the
                // summary matches the summary source used in onCreatePreferences.
                editor.putString("latitude_new", data.getStringExtra("latitude_new"));
                editor.putString("longitude_new", data.getStringExtra("longitude_new"));
                editor.putString("attribution", null);
                LocationUtils.updateManualLocationTime(editor);
                editor.remove("locality");
                locationPreference.setSummary(null);
            }
            // apply updates the in-memory preferences at once, so locationChanged below already
            // sees the new coordinates.
            editor.apply();
            if (status && data != null) {
                LocationUtils.getInstance(activity).locationChanged(activity, null);
            }
            if (requestCode == 3) {
                // Only the switch-off path rechecks the location service, because only that path
                // changes the automatic setting.
                LocationUtils.checkLocationService(activity, "SettingsFragment.manual");
            }
        } else if (requestCode == 58) {
            // nothing to do

        } else if (requestCode == 1122) {
            this.onRequestPermissionsResult(1122, new String[0], new int[0]);
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Adds menu item id 3, which onOptionsItemSelected turns into dialog 99.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        final int itemId = 3;

        menu.add(0, itemId, 1, R.string.default_values).setIcon(NotificationHelper.getColoredDrawable(getContext(), R.drawable.default_values)).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

    }

    /**
     * Builds whichever preference tree rootKey selects. The preferences file name is set before
     * the XML loads, so values read and persist in that file. Every listener and icon is set up
     * only when the theme defines preferenceTheme; without it an error is logged and the screen
     * keeps its XML defaults.
     */
    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {

        activity = (SimpleFragmentActivity) getActivity();

        activity.setTitle(R.string.settings);

        NotificationHelper.updateNotification(activity, null, false);

        getPreferenceManager().setSharedPreferencesName(LocationUtils.getPreferencesName(activity, null));

        setPreferencesFromResource(R.xml.config_preferences, rootKey);

        setHasOptionsMenu(true);

        preferences = LocationUtils.getPreferences(activity, null);
        editor = preferences.edit();

        analytics = Analytics.getInstance(getContext());

        TypedValue typedValue = new TypedValue();
        getActivity().getTheme().resolveAttribute(R.attr.preferenceTheme, typedValue, true);
        int preferenceThemeResId = typedValue.resourceId;

        if (preferenceThemeResId > 0) {

            ContextThemeWrapper wrapper = new ContextThemeWrapper(getActivity(), preferenceThemeResId);
            // The wrapper is the context for the preferences created at run time, and it decides
            // whether icons are tinted for the dark theme.
            boolean dark = AppUtils.isDarkTheme(wrapper, "2");

            // A null rootKey means the main screen; the two subscreen keys are handled in the
            // branches further down.
            if (rootKey == null) {
                Preference p = findPreference("map_type");
                p.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object o) {
                        if (!isAdded())
                            return false;

                        int mapType = Integer.parseInt((String) o);
                        // Example: the string "4" becomes 4, which maps to index 3 of map_types.
                        preference.setSummary(getResources().getStringArray(R.array.map_types)[mapTypeToIndex(mapType)]);
                        return true;
                    }
                });
                p.setSummary(getResources().getStringArray(R.array.map_types)[mapTypeToIndex(Integer.parseInt(preferences.getString("map_type", Integer.toString(3))))]);

                p = findPreference("theme");
                p.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object o) {
                        if (!isAdded())
                            return false;

                        String value = (String) o;
                        int theme = Integer.parseInt(value);
                        // The theme value is used directly as an array index, so "2" shows the
                        // third entry. The night mode changes at once, before the value is stored.
                        preference.setSummary(getResources().getStringArray(R.array.theme_types)[theme]);

                        AppCompatDelegate.setDefaultNightMode(AppUtils.getNightMode(value));
                        return true;
                    }
                });
                p.setSummary(getResources().getStringArray(R.array.theme_types)[Integer.parseInt(preferences.getString("theme", "2"))]);


                p = findPreference("weather_shortcut");
                ((SwitchPreference) p).setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        if (!isAdded())
                            return false;

                        boolean enabled = (Boolean) newValue;
                        // The weather launcher component follows the switch, and notification
                        // channels are registered when it is turned on.
                        AppUtils.setComponentEnabled(activity, WeatherLauncher.class, enabled);
                        if (enabled) {
                            NotificationHelper.registerNotificationChannels(activity);
                        }
                        return true;
                    }
                });

                locationPreference = findPreference("location_main_manual");
                locationSwitch = (SwitchPreference) findPreference("location_main_automatic");
                // The manual location entry is enabled only while automatic location is off.
                locationPreference.setEnabled(!locationSwitch.isChecked());
                p = locationPreference;
                p.setIcon(NotificationHelper.tintDrawable(dark, NotificationHelper.getColoredDrawable(getContext(), R.drawable.map_marker)));
                // The summary is the stored "attribution". A map result clears it.
                p.setSummary(getPreferenceManager().getSharedPreferences().getString("attribution", null));

                locationSwitch.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

                    @Override
                    public boolean onPreferenceChange(Preference preference, Object o) {
                        if (!isAdded())
                            return false;

                        // Turning the switch off opens the map with request code 3 and the current
                        // location. Turning it on needs foreground location permission. Without
                        // it, the rationale is shown, the manual entry is enabled and false is
                        // returned so the switch stays off; the answer comes back through request
                        // 1122.
                        boolean value = (Boolean) o;
                        if (!value) {
                            startMapActivity(true, LocationUtils.queryCurrentLocation(getContext(), null));
                        } else {
                            if (!LocationPermissions.hasForegroundPermission(getContext())) {
                                showLocationPermissionDialog();
                                setLocationPreferenceEnabled(false);
                                return false;
                            }

                            LocationUtils.getInstance(activity).locationChanged(getContext(), null);
                            LocationUtils.checkLocationService(activity, "SettingsFragment.automatic");
                        }
                        setLocationPreferenceEnabled(value);
                        return true;
                    }
                });

                SwitchPreference enabled = (SwitchPreference) findPreference("enable_cb");
                enabled.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object o) {
                        // There is no isAdded guard here. The listener enables the alarm
                        // subscreen, changes the switch title, rechecks the location service and
                        // reschedules the background check.
                        final boolean enabled = (Boolean) o;

                        // True only when alarms are being turned on and the earlier registration
                        // had been auto-disabled.
                        boolean auto_disabled = enabled && preferences.getBoolean("gcm_registration_auto_disabled", false);

                        findPreference("config_alarm_more").setEnabled(enabled);
                        ((SwitchPreference) findPreference("enable_cb")).setTitle(enabled ? R.string.alarms_enabled : R.string.alarms_disabled);

                        LocationUtils.checkLocationService(getContext(), "SettingsFragment.enable");
                        if (enabled) {
                            // The change listener runs before the library stores the new value, so
                            // "enable_cb" is written here first. That way the scheduler below
                            // already sees alarms as enabled.
                            SharedPreferences.Editor editor = getPreferenceManager().getSharedPreferences().edit();
                            editor.putBoolean("enable_cb", true);
                            editor.remove("snoozeHint");
                            editor.apply();
                        }
                        BackgroundCheckScheduler.scheduleCheck(getContext(), null, auto_disabled, "SettingsFragment.enable");

                        if (enabled && !PermissionUtils.hasPermission(getContext(), Manifest.permission.POST_NOTIFICATIONS)) {
                            // The counter lets the runtime request run while the count is 0, 1 or
                            // 2, adding one each time. At 3 the app details settings page opens
                            // instead. Turning alarms off removes the counter, so the count starts
                            // again.
                            int countPermissionRequests = preferences.getInt("notificationPermissionRequested2", 0);
                            if (countPermissionRequests > 2) {
                                Intent i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                i.setData(Uri.fromParts("package", getContext().getPackageName(), null));
                                startActivityForResult(i, 522111);
                            } else {
                                requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 522111);
                                preferences.edit().putInt("notificationPermissionRequested2", countPermissionRequests + 1).apply();
                            }

                        } else if (!enabled) {
                            preferences.edit().remove("notificationPermissionRequested2").apply();
                        }
                        return true;
                    }
                });
                // Sets the starting title from the stored state, because the listener runs only on
                // later changes.
                enabled.setTitle(enabled.isChecked() ? R.string.alarms_enabled : R.string.alarms_disabled);

                PreferenceScreen screen;

                screen = (PreferenceScreen) findPreference("config_alarm_more");
                screen.setIcon(NotificationHelper.getTintedDrawable(getContext(), dark, R.drawable.notification));
                screen.setEnabled(preferences.getBoolean("enable_cb", true));
            }

            if (rootKey != null && rootKey.equals("config_alarm_more")) {
                SwitchPreference enabled = (SwitchPreference) findPreference("time_cb");
                // The listener is registered before the two time fields are assigned. It only runs
                // on a later change, when both fields are already set.
                enabled.setIcon(NotificationHelper.tintDrawable(dark, getResources().getDrawable(R.drawable.clock_outline)));
                enabled.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object o) {
                        if (!isAdded())
                            return false;

                        boolean enabled = (Boolean) o;
                        // On, the window starts as 7:00 to 23:00 (minutes of the day); off, both
                        // times reset to 0, and equal times mean no window.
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
                // Any difference between the two times counts as an active window. 0 and 0 leave
                // the switch off; 420 and 1380 turn it on.
                enabled.setChecked(fromTimePreference.getValue() != tillTimePreference.getValue());

                Preference p = findPreference("notification_setting");
                p.setIcon(NotificationHelper.tintDrawable(dark, getResources().getDrawable(R.drawable.speaker_off)));
                p.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object o) {
                        if (!isAdded())
                            return false;

                        // The chosen value is both the index into the summaries and the mode for
                        // the preview notification. The new value is passed because it has not
                        // been stored yet.
                        int val = Integer.parseInt((String) o);
                        preference.setSummary(getResources().getStringArray(R.array.notification_summaries)[val]);
                        SharedPreferences preferences = getPreferenceManager().getSharedPreferences();
                        NotificationHelper.showNotification(getContext(), null, LocationUtils.getName(getContext(), null), val, preferences.getString("notificationColor", "0xFFFF0000"), SoundPreferenceDialog.getSoundSetting(getContext(), preferences), true);

                        return true;
                    }
                });
                p.setSummary(getResources().getStringArray(R.array.notification_summaries)[Integer.parseInt(preferences.getString("notification_setting", AppConstants.DEFAULT_NOTIFICATION_SETTING))]);

                p = findPreference("vibration_setting");
                p.setIcon(NotificationHelper.tintDrawable(dark, getResources().getDrawable(R.drawable.cellphone_vibrate)));
                p.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object o) {
                        if (!isAdded())
                            return false;

                        // The value is both the summary index and the value passed to vibrate with
                        // the sample severity "6". A value of 0 shows only the summary.
                        int vibrationTime = Integer.parseInt((String) o);
                        preference.setSummary(getResources().getStringArray(R.array.vibration_types)[vibrationTime]);

                        if (vibrationTime > 0) {
                            NotificationHelper.vibrate((Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE), vibrationTime, "6");
                        }

                        return true;
                    }
                });
                p.setSummary(getResources().getStringArray(R.array.vibration_types)[Integer.parseInt(preferences.getString("vibration_setting", AppConstants.DEFAULT_VIBRATION_SETTING))]);

                p = findPreference("sound_setting");
                {
                    // A stored "default" is replaced by the resolved default sound, so the summary
                    // names a real sound.
                    String name = ((StringDialogPreference) p).getValue();
                    if (name != null && name.equals("default"))
                        ((StringDialogPreference) p).setValue(SoundPreferenceDialog.getDefaultSound(activity));
                }
                p.setIcon(NotificationHelper.tintDrawable(dark, getResources().getDrawable(R.drawable.volume_high)));
                p.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object o) {
                        if (!isAdded())
                            return false;

                        // An empty choice becomes null and means no sound. Any running preview
                        // stops before the new one starts.
                        String ringtoneUri = (String) o;
                        if (ringtoneUri != null && ringtoneUri.length() == 0)
                            ringtoneUri = null;
                        SoundPreferenceDialog.updateSummary(preference, ringtoneUri);

                        stopRingtone();

                        if (ringtoneUri != null) {
                            int stream = AppUtils.getNotificationStream(preferences);
                            Context context = getContext();

                            // The text-to-speech marker speaks a prefix plus the text built from
                            // the sample warning. Any other value is resolved through
                            // resolveFakeUri and played as a ringtone on the notification stream.
                            if (ringtoneUri.equals(ttsUri)) {
                                Map<String, String> msg = buildTestWarningParams(getContext(), null);
                                String text = context.getString(R.string.tts_hint_prefix) + " " + AlarmService.createTtsString(getContext(), msg);

                                ttsPlayer = TtsPlayer.getInstance();
                                ttsPlayer.speak(context, text, stream, "null", getString(R.string.app_name));
                            } else {
                                ringtone = RingtoneManager.getRingtone(context, Uri.parse(SoundPreferenceDialog.resolveFakeUri(context, ringtoneUri)));
                                // RingtoneManager.getRingtone can return null when it cannot load
                                // the sound, and then nothing plays.
                                if (ringtone != null) {
                                    ringtone.setStreamType(stream);
                                    ringtone.play();
                                }
                            }
                        }
                        SharedPreferences preferences = getPreferenceManager().getSharedPreferences();
                        // The preview notification uses the new sound, because the preference
                        // still holds the old value at this point.
                        NotificationHelper.showNotification(getContext(), null, LocationUtils.getName(getContext(), null), Integer.parseInt(preferences.getString("notification_setting", AppConstants.DEFAULT_NOTIFICATION_SETTING)), preferences.getString("notificationColor", "0xFFFF0000"), ringtoneUri, true);
                        return true;
                    }
                });
                SoundPreferenceDialog.updateSummary(p, SoundPreferenceDialog.getSoundSetting(getContext(), preferences));
                // Tapping the entry stops any preview before the chooser dialog opens.
                p.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        stopRingtone();

                        return true;
                    }
                });

                p = findPreference("notificationColor");
                p.setIcon(NotificationHelper.tintDrawable(dark, getResources().getDrawable(R.drawable.palette_swatch)));
                p.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object o) {
                        if (!isAdded())
                            return false;

                        final String value = (String) o;
                        // The preview uses the new color value; the stored one is still the old
                        // color.
                        preference.setSummary(colorToStringResId(value));
                        SharedPreferences prefs = getPreferenceManager().getSharedPreferences();
                        NotificationHelper.showNotification(getContext(), null, LocationUtils.getName(getContext(), null), Integer.parseInt(prefs.getString("notification_setting", AppConstants.DEFAULT_NOTIFICATION_SETTING)), value, SoundPreferenceDialog.getSoundSetting(getContext(), prefs), true);

                        return true;
                    }
                });
                // With no stored color, "0xFFFF0000" applies, which is Color.RED, and the summary
                // reads red.
                p.setSummary(colorToStringResId(preferences.getString("notificationColor", "0xFFFF0000")));

                p = findPreference("override_dnd");
                p.setIcon(NotificationHelper.tintDrawable(dark, getResources().getDrawable(R.drawable.do_not_disturb)));
                p.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        if (!isAdded())
                            return false;

                        // Refreshes the notification, then opens the do-not-disturb settings
                        // through startActivitySafely.
                        NotificationHelper.updateNotification(getContext(), null, false);

                        AppUtils.startActivitySafely(getContext(), AppUtils.buildDndIntent(getContext(), null, null));

                        return true;
                    }
                });

                p = findPreference("test_placeholder");
                p.setIcon(NotificationHelper.tintDrawable(dark, getResources().getDrawable(R.drawable.test)));

                // Without the "more_sounds" purchase, a buy entry is added. It is a nested screen
                // holding one placeholder child, so tapping it reaches onPreferenceStartScreen and
                // showMoreSounds. updateShopPreferences removes it again.
                if (!FeatureGate.isPurchased(getContext(), "more_sounds")) {
                    PreferenceCategory group = (PreferenceCategory) findPreference("alarm_actions");
                    Drawable drawable = NotificationHelper.getColoredDrawable(getContext(), R.drawable.store);
                    PreferenceScreen screen = getPreferenceManager().createPreferenceScreen(wrapper);
                    screen.setKey("alarms_buy2");
                    screen.setTitle(getString(R.string.buy_more_sounds));
                    screen.setIcon(drawable);
                    screen.setSummary(getString(R.string.unlock_temporarily));
                    Preference dummy = new Preference(wrapper);
                    dummy.setKey("placeholder");
                    screen.addPreference(dummy);
                    group.addPreference(screen);
                }
            }

            if (rootKey != null && rootKey.equals("config_filter_more")) {

                IntegerDialogPreference weekdays = (IntegerDialogPreference) findPreference("weekdays");
                weekdays.setIcon(NotificationHelper.tintDrawable(dark, getResources().getDrawable(R.drawable.calendar)));
                weekdays.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object o) {

                        if (!isAdded())
                            return false;

                        // The summary is rebuilt from the preference passed to the listener, in
                        // the same way as the initial call below.
                        WeekdayUtils.updateSummary((IntegerDialogPreference) preference);

                        return true;
                    }
                });
                WeekdayUtils.updateSummary(weekdays);

                Preference rollup = findPreference("severity_setting");
                // The summary falls back to the first description when no value matches. The loop
                // does not stop at a match, so with duplicate values the last one wins. Example:
                // stored "2" takes the description at the index where severity_values holds "2".
                final String[] severityDesc = getResources().getStringArray(R.array.severity_descs);
                final String[] severityValues = getResources().getStringArray(R.array.severity_values);
                rollup.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object o) {
                        if (!isAdded())
                            return false;

                        String value = (String) o;

                        String text = severityDesc[0];
                        for (int i = 0; i < severityValues.length; i++) {
                            if (severityValues[i].equals(value)) {
                                text = severityDesc[i];
                            }
                        }
                        preference.setSummary(text);
                        return true;
                    }
                });
                String value = preferences.getString("severity_setting", "2");
                String text = severityDesc[0];
                for (int i = 0; i < severityValues.length; i++) {
                    if (severityValues[i].equals(value)) {
                        text = severityDesc[i];
                    }
                }
                rollup.setSummary(text);

                rollup = findPreference("certainty_setting");
                final String[] certaintyDesc = getResources().getStringArray(R.array.certainty_descs);
                final String[] certaintyValues = getResources().getStringArray(R.array.certainty_values);
                rollup.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object o) {
                        if (!isAdded())
                            return false;

                        String value = (String) o;

                        String text = certaintyDesc[0];
                        for (int i = 0; i < certaintyValues.length; i++) {
                            if (certaintyValues[i].equals(value)) {
                                text = certaintyDesc[i];
                            }
                        }
                        // Every percent sign is doubled, so "50%" is set as "50%%".
                        preference.setSummary(text.replaceAll("%", "%%"));
                        return true;
                    }
                });
                value = preferences.getString("certainty_setting", "4");
                text = certaintyDesc[0];
                for (int i = 0; i < certaintyValues.length; i++) {
                    if (certaintyValues[i].equals(value)) {
                        text = certaintyDesc[i];
                    }
                }
                rollup.setSummary(text.replaceAll("%", "%%"));

                // Without the purchase, a "shop3" category with a buy entry is added. The three
                // filter entries get the store icon and are disabled until updateShopPreferences
                // unlocks them.
                if (!FeatureGate.isPurchased(getContext(), "more_sounds")) {
                    PreferenceScreen parent = (PreferenceScreen) findPreference("config_filter_more");

                    PreferenceCategory cat = new PreferenceCategory(wrapper);
                    cat.setTitle(R.string.more_settings);
                    cat.setKey("shop3");
                    parent.addPreference(cat);

                    Drawable drawable = NotificationHelper.getColoredDrawable(getContext(), R.drawable.store);
                    PreferenceScreen screen = getPreferenceManager().createPreferenceScreen(wrapper);
                    screen.setKey("alarms_buy3");
                    screen.setTitle(getString(R.string.buy_more_sounds));
                    screen.setIcon(drawable);
                    screen.setSummary(getString(R.string.unlock_temporarily));
                    Preference dummy = new Preference(wrapper);
                    dummy.setKey("placeholder");
                    screen.addPreference(dummy);
                    cat.addPreference(screen);
                    {
                        Drawable d = NotificationHelper.tintDrawable(dark, drawable);
                        Preference p = findPreference("severity_setting");
                        p.setIcon(d);
                        p.setEnabled(false);
                        p = findPreference("certainty_setting");
                        p.setIcon(d);
                        p.setEnabled(false);
                        p = findPreference("weekdays");
                        p.setIcon(d);
                        p.setEnabled(false);
                    }
                }
            }

            // Tinting runs last, so it also covers the preferences added at run time above.
            AppUtils.tintPreferences(getPreferenceScreen(), dark, getResources().getColor(R.color.color1));
        } else {
            ErrorReporter.getInstance().log("Must specify preferenceTheme in theme");
        }
    }

    /**
     * Releases the billing helper and passes the now-null field to the host, so the host no longer
     * delivers results to the released helper.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        if (billingHelper != null) {
            billingHelper.release();
            billingHelper = null;
            ActivityResultHost host = (ActivityResultHost) getActivity();
            host.setResult(billingHelper);
        }
    }

    /**
     * Choosing a manual location from the permission dialog works like switching automatic off:
     * the map opens with request code 3.
     */
    @Override
    public void onManual() {
        startMapActivity(true, LocationUtils.queryCurrentLocation(getContext(), null));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        switch (itemId) {
            case 3:
                Bundle bundle = new Bundle();
                bundle.putString("item_id", "default_values_clicked");
                analytics.logEvent("click", bundle);
                getActivity().showDialog(99);
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();

        // Reports a change to the backup service on every pause, so edited settings are included
        // in the next backup.
        BackupManager backupManager = new BackupManager(getContext());
        backupManager.dataChanged();

        if (moreSoundsDialog != null) {
            moreSoundsDialog.dismiss();
        }
    }


    /**
     * Logs each dialog request, then picks a custom dialog fragment by key: time, sound or
     * weekdays. Without the "more_sounds" purchase, notification, vibration and color get dialogs
     * with some choices disabled. Returning false lets the preference library show its default
     * dialog, which is what those three keys get once purchased.
     */
    @Override
    public boolean onPreferenceDisplayDialog(PreferenceFragmentCompat preferenceFragmentCompat, Preference preference) {
        Bundle bundle = new Bundle();
        bundle.putString("item_id", "setting_" + preference.getKey());
        analytics.logEvent("dialog", bundle);

        if (preference.getKey().equals("time_pref_from") || preference.getKey().equals("time_pref_till")) {
            TimeDialog fragment = new TimeDialog();
            Bundle arguments = new Bundle(1);
            arguments.putString("key", preference.getKey());
            fragment.setArguments(arguments);
            // Setting this fragment as the target lets the dialog fragment find the preference it
            // edits.
            fragment.setTargetFragment(this, 0);
            fragment.show(getFragmentManager(), "android.support.v7.preference.PreferenceFragment.DIALOG");
            return true;
        }

        if (preference.getKey().equals("sound_setting")) {
            SoundPreferenceDialog fragment = new SoundPreferenceDialog();
            Bundle arguments = new Bundle(1);
            arguments.putString("key", preference.getKey());
            fragment.setArguments(arguments);
            fragment.setTargetFragment(this, 0);
            fragment.show(getFragmentManager(), "android.support.v7.preference.PreferenceFragment.DIALOG");
            return true;
        }

        if (preference.getKey().equals("weekdays")) {
            WeekdayUtils fragment = new WeekdayUtils();
            Bundle arguments = new Bundle(1);
            arguments.putString("key", preference.getKey());
            arguments.putInt("icon", R.drawable.calendar);
            fragment.setArguments(arguments);
            fragment.setTargetFragment(this, 0);
            fragment.show(getFragmentManager(), "android.support.v7.preference.PreferenceFragment.DIALOG");
            return true;
        }

        // Only without the purchase do these three keys get dialogs with some choices disabled.
        if (!FeatureGate.isPurchased(getContext(), "more_sounds")) {
            if (preference.getKey().equals("notification_setting")) {
                DisabledItemsDialogFragment fragment = DisabledItemsDialogFragment.newInstance(preference.getKey());
                fragment.getArguments().putBooleanArray("enabled", notificationChoiceEnabled);
                fragment.setTargetFragment(this, 0);
                fragment.show(getFragmentManager(), "android.support.v7.preference.PreferenceFragment.DIALOG");
                return true;
            }

            if (preference.getKey().equals("vibration_setting")) {
                DisabledItemsDialogFragment fragment = DisabledItemsDialogFragment.newInstance(preference.getKey());
                fragment.getArguments().putBooleanArray("enabled", vibrationChoiceEnabled);
                fragment.setTargetFragment(this, 0);
                fragment.show(getFragmentManager(), "android.support.v7.preference.PreferenceFragment.DIALOG");
                return true;
            }

            if (preference.getKey().equals("notificationColor")) {
                DisabledItemsDialogFragment fragment = DisabledItemsDialogFragment.newInstance(preference.getKey());
                fragment.getArguments().putBooleanArray("enabled", colorChoiceEnabled);
                fragment.setTargetFragment(this, 0);
                fragment.show(getFragmentManager(), "android.support.v7.preference.PreferenceFragment.DIALOG");
                return true;
            }
        }
        return false;
    }

    /**
     * Routes taps on nested screens by key. A null key is logged as "mainconfig_null" and not
     * handled. Returning false hands the screen to the library's default handling.
     */
    @Override
    public boolean onPreferenceStartScreen(PreferenceFragmentCompat preferenceFragmentCompat, PreferenceScreen preferenceScreen) {
        Bundle bundle = new Bundle();
        bundle.putString("item_id", "mainconfig_" + preferenceScreen.getKey());
        analytics.logEvent("preferenceStart", bundle);

        if (preferenceScreen.getKey() != null) {
            if (preferenceScreen.getKey().equals("warning_filter")) {
                Intent intent = new Intent(activity, WarningFilterActivity.class);
                intent.setAction("none");
                intent.putExtra("locationId", (String) null);
                // The result of request 58 is received in onActivityResult and ignored there.
                startActivityForResult(intent, 58);
                return true;

            } else if (preferenceScreen.getKey().equals("widgets_placeholder")) {
                Intent i = new Intent(activity, MainFragmentActivity.class);
                i.setAction("none");
                i.putExtra("class", WidgetThemeFragment.class);
                i.putExtra("className", WidgetThemeFragment.class.getName());
                startActivity(i);
                return true;

            } else if (preferenceScreen.getKey().equals("test_placeholder")) {
                // Any preview is stopped first, so the sample alarm does not play over it.
                stopRingtone();

                Map<String, String> params = buildTestWarningParams(getContext(), null);

                AlarmService.start(getContext(), null, preferences, params, true);

                return true;

            } else if (preferenceScreen.getKey().equals("location_main_manual")) {
                // Request code 2 changes the location without touching the automatic switch.
                startMapActivity(false, null);

                return true;

            } else if (preferenceScreen.getKey().equals("locations")) {
                Intent i = new Intent(activity, MainFragmentActivity.class);
                i.setAction("none");
                i.putExtra("class", LocationsPreferenceFragment.class);
                i.putExtra("className", LocationsPreferenceFragment.class.getName());
                startActivity(i);

                return true;
            } else if (preferenceScreen.getKey() != null && (preferenceScreen.getKey().equals("alarms_buy2") || preferenceScreen.getKey().equals("alarms_buy3"))) {
                showMoreSounds();
                return true;

            } else if (preferenceScreen.getKey().equals("config_alarm_more") || preferenceScreen.getKey().equals("config_filter_more")) {

                // Each subscreen opens as a new instance of this class. ARG_PREFERENCE_ROOT makes
                // its onCreatePreferences take the matching branch, and the back stack entry lets
                // Back return to the main screen.
                Fragment fragment = new SettingsFragment();
                Bundle arguments = new Bundle(1);
                arguments.putString(PreferenceFragmentCompat.ARG_PREFERENCE_ROOT, preferenceScreen.getKey());
                fragment.setArguments(arguments);

                FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();

                transaction.replace(R.id.fragmentActivity, fragment);
                transaction.addToBackStack(null);
                transaction.commit();

                return true;
            }
        }

        return false;
    }

    /**
     * Only request 1122 is handled here; any other code, including 522111, is ignored.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1122:
                Context context = getContext();
                // The stored permission state is updated before it is read.
                LocationPermissions.updatePermissionState(context);
                boolean isPermissionGranted = LocationPermissions.hasForegroundPermission(context);
                if (isPermissionGranted) {
                    LocationUtils.checkLocationService(context, "SettingsFragment.permission");
                }

                // The rationale dialog is shown again whenever the system asks for it after an
                // answer, even a grant; not after the empty result of its abort, so abort closes it.
                if (grantResults.length > 0 && LocationPermissions.shouldShowRationale(getActivity())) {
                    showLocationPermissionDialog();
                }
                // setChecked does not call the change listener, so syncing the switch here does
                // not open the map or the permission dialog again.
                locationSwitch.setChecked(isPermissionGranted);
                setLocationPreferenceEnabled(isPermissionGranted);
                break;

        }
    }

    /**
     * Purchases are checked on every resume, so a purchase made elsewhere hides the shop entries
     * when the user returns.
     */
    @Override
    public void onResume() {
        super.onResume();

        if (FeatureGate.isPurchased(getContext(), "locations")) {
            openLocations(false);
        }

        if (FeatureGate.isPurchased(getContext(), "more_sounds")) {
            updateShopPreferences();
        }
    }
}
