/*
 * Drives the app's preference screens in Robolectric the way a user would. open() builds
 * MainFragmentActivity with the fragment class under the "class" extra, and shown() reads whatever
 * fragment sits in its container. After every click, idle() runs the main looper so posted
 * dialogs, screen changes and results take effect before the next step. Results are read back
 * through LocationUtils.getPreferences, with a null id for the global preferences and a location's
 * id for its own. Robolectric gives each test a fresh application, so preferences written in one
 * test do not reach another.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;

import java.util.Arrays;
import java.util.HashSet;

import de.syrero.android.core.widget.MainFragmentActivity;
import de.syrero.unwetter.gm.MapMaps;
import de.syrero.unwetter.gm.R;
import de.syrero.unwetter.gm.service.AlarmService;

/**
 * The settings screens as the app opens them (MainFragmentActivity with the fragment's class), with
 * nothing bought: a changed setting lands under the key the alarm reads and the test alarm uses it.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {
    /**
     * Tag under which SettingsFragment's list dialogs are found on the parent fragment manager;
     * dialog() casts whatever it finds, so a tag that matches nothing ends in a
     * NullPointerException.
     */
    private static final String DIALOG = "android.support.v7.preference.PreferenceFragment.DIALOG";

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Runs everything queued on the main looper; clicks that open dialogs, switch screens or
     * deliver results take effect only after this.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Extras are copied first and "class" is written after, so an extras entry of that name is
     * overwritten; setup() takes the activity through create, start and resume, so the fragment is
     * attached when this returns.
     */
    private MainFragmentActivity open(Class<?> fragment, Intent extras) {
        Intent intent = new Intent(context, MainFragmentActivity.class).setAction("none");
        intent.putExtras(extras);
        intent.putExtra("class", fragment);
        return Robolectric.buildActivity(MainFragmentActivity.class, intent).setup().get();
    }

    /**
     * Looks the fragment up on every call, so after a screen change it returns the new one, which
     * alarmScreen relies on.
     */
    private static Fragment shown(MainFragmentActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragmentActivity);
    }

    /** The global alarm sub-screen, opened from the settings' top screen. */
    private SettingsFragment alarmScreen(MainFragmentActivity activity) {
        ((SettingsFragment) shown(activity)).findPreference("config_alarm_more").performClick();
        // Until the looper runs, the top screen is still in the container, and since both screens
        // are SettingsFragment the cast below would not catch that.
        idle();
        return (SettingsFragment) shown(activity);
    }

    /** Runs the test alarm; gives the main location's alarm channel, which it set up and posted on. */
    private NotificationChannel testAlarm(SettingsFragment screen) {
        // test_placeholder lives on the alarm sub-screen, so the screen passed in must be the one
        // alarmScreen returned.
        screen.findPreference("test_placeholder").performClick();
        idle();
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        // The test alarm must have posted under the id AlarmService derives from these arguments,
        // or the test fails here before the channel is read.
        assertNotNull(shadowOf(manager).getNotification(AlarmService.getNotificationId(null, "9_1_1", "6", null)));
        return manager.getNotificationChannel(AppUtils.getNotificationChannelId(context, null, null));
    }

    private static AlertDialog dialog(Fragment screen) {
        // The dialog fragment sits on the parent manager, the activity's, not on the screen's
        // child manager.
        DialogFragment dialog = (DialogFragment) screen.getParentFragmentManager().findFragmentByTag(DIALOG);
        return (AlertDialog) dialog.getDialog();
    }

    @Test
    public void globalVibrationIsStoredUnderTheAlarmsKey() {
        MainFragmentActivity activity = open(SettingsFragment.class, new Intent());
        SettingsFragment screen = alarmScreen(activity);

        screen.findPreference("vibration_setting").performClick();
        idle();
        ListView list = dialog(screen).getListView();
        // Locked choices stay greyed out: only "none" and the fourth pattern are open.
        assertFalse(list.getAdapter().isEnabled(1));
        assertTrue(list.getAdapter().isEnabled(3));
        // A shadow click on position 3 picks the fourth pattern, one of the two open choices.
        shadowOf(list).performItemClick(3);
        idle();

        SharedPreferences prefs = LocationUtils.getPreferences(context, null);
        assertEquals("3", prefs.getString("vibration_setting", null));
        // The pattern the alarm channel is made with.
        assertArrayEquals(AlarmService.getVibrationPattern(3, null), AppUtils.getChannelSetting(prefs));
    }

    @Test
    public void soundChoiceIsStoredAndTheTestAlarmPlaysIt() {
        MainFragmentActivity activity = open(SettingsFragment.class, new Intent());
        SettingsFragment screen = alarmScreen(activity);

        screen.findPreference("sound_setting").performClick();
        idle();
        ListView list = dialog(screen).getListView();
        // Eight entries: positions 0 to 2 are open, and positions 3 to 7, five entries, match the
        // five locked choices named below.
        assertEquals(8, list.getCount());
        // Without "more_sounds" the last two bundled sounds, ringtone, file and speech stay locked.
        assertFalse(list.getAdapter().isEnabled(3));
        assertFalse(list.getAdapter().isEnabled(7));
        // Position 2 is the last open entry; its stored value and its summary are checked next.
        shadowOf(list).performItemClick(2);
        idle();

        assertEquals("http://unwetter.internal.1", LocationUtils.getPreferences(context, null).getString("sound_setting", null));
        assertEquals("Alarm sound 2", screen.findPreference("sound_setting").getSummary().toString());
        // The channel's sound is an android.resource URI in the app's own package, which shows
        // that the stored choice reached the channel the test alarm builds.
        assertEquals("android.resource://" + context.getPackageName() + "/" + 2131820548, testAlarm(screen).getSound().toString());
    }

    @Test
    public void abortingThePermissionDialogLeavesAutomaticLocationOff() {
        // Denied once before: Android would show the reason again.
        shadowOf(context.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION, true);
        // Automatic location is written as off before the screen opens, so the switch starts
        // unchecked.
        LocationUtils.getPreferences(context, null).edit().putBoolean("location_main_automatic", false).commit();
        SettingsFragment screen = (SettingsFragment) shown(open(SettingsFragment.class, new Intent()));

        // The switch is a field of the fragment and is clicked directly; with the rationale flag
        // set, the screen shows its own dialog, tagged locationPermission, in its child manager.
        screen.locationSwitch.performClick();
        idle();
        DialogFragment permission = (DialogFragment) screen.getChildFragmentManager().findFragmentByTag("locationPermission");
        ((AlertDialog) permission.getDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        // Cancelling removes the dialog fragment, leaves the switch off and keeps the manual
        // location preference usable.
        assertNull(screen.getChildFragmentManager().findFragmentByTag("locationPermission"));
        assertFalse(screen.locationSwitch.isChecked());
        assertTrue(screen.locationPreference.isEnabled());
    }

    @Test
    public void addRenameAndDeleteALocation() {
        // A fresh id, not yet in the saved set; the add flag makes the screen treat it as a new
        // location.
        String id = LocationUtils.getNewId(context);
        MainFragmentActivity activity = open(LocationSettingsFragment.class,
                new Intent().putExtra("locationId", id).putExtra("add", true));
        LocationSettingsFragment screen = (LocationSettingsFragment) shown(activity);

        // Adding opens the map at once; its answer makes the location one of the saved ones.
        Intent map = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(MapMaps.class.getName(), map.getComponent().getClassName());
        shadowOf(activity).receiveResult(map, Activity.RESULT_OK, new Intent()
                .putExtra("latitude_new", "52.5").putExtra("longitude_new", "13.4").putExtra("name", "Berlin"));
        idle();
        SharedPreferences global = LocationUtils.getPreferences(context, null);
        assertTrue(global.getStringSet("locations", null).contains(id));
        assertEquals("Berlin", LocationUtils.getName(context, id));
        assertEquals("52.5", LocationUtils.getPreferences(context, id).getString("latitude_new", null));

        // The name preference opens a text dialog under the androidx preference tag; setting the
        // field and confirming stores the new name and retitles the activity.
        screen.findPreference("name").performClick();
        idle();
        AlertDialog rename = (AlertDialog) ((DialogFragment) screen.getParentFragmentManager()
                .findFragmentByTag("androidx.preference.PreferenceFragment.DIALOG")).getDialog();
        ((android.widget.EditText) rename.findViewById(android.R.id.edit)).setText("Home");
        rename.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("Home", LocationUtils.getName(context, id));
        assertEquals("Home", activity.getTitle().toString());

        // Menu item 6 is called directly, with no menu built: it drops the id from the global set,
        // clears that location's preferences and finishes the activity, as the checks below show.
        screen.onOptionsItemSelected(new RoboMenuItem(6));
        assertFalse(global.getStringSet("locations", null).contains(id));
        assertFalse(LocationUtils.getPreferences(context, id).contains("latitude_new"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void cancelledAddLeavesNoLocation() {
        MainFragmentActivity activity = open(LocationSettingsFragment.class,
                new Intent().putExtra("locationId", "5").putExtra("add", true));
        Intent map = shadowOf(activity).getNextStartedActivityForResult().intent;
        // A cancelled map with no data adds nothing, and the add screen closes itself.
        shadowOf(activity).receiveResult(map, Activity.RESULT_CANCELED, null);
        idle();

        assertFalse(LocationUtils.getPreferences(context, null).getStringSet("locations", new HashSet<String>()).contains("5"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void locationsListSortedWithAddLimit() {
        SharedPreferences global = LocationUtils.getPreferences(context, null);
        // Only id 1 is saved; id 2 has preferences with a name but is not yet in the set, so it is
        // not listed.
        global.edit().putStringSet("locations", new HashSet<>(Arrays.asList("1"))).apply();
        LocationUtils.getPreferences(context, "1").edit().putString("name", "Zoo").apply();
        LocationUtils.getPreferences(context, "2").edit().putString("name", "Alpha").apply();

        MainFragmentActivity activity = open(LocationsPreferenceFragment.class, new Intent());
        LocationsPreferenceFragment list = (LocationsPreferenceFragment) shown(activity);
        RoboMenu menu = new RoboMenu(context);
        // Create, then prepare, the order Android uses; the add item's enabled state is checked
        // only after prepare, which is called again after each change.
        list.onCreateOptionsMenu(menu, null);
        list.onPrepareOptionsMenu(menu);
        // One saved location, nothing bought: a second may still be added.
        assertTrue(menu.findItem(10).isEnabled());

        global.edit().putStringSet("locations", new HashSet<>(Arrays.asList("1", "2"))).apply();
        // The list is rebuilt by hand after the set changes, then prepare runs again: with two
        // locations and nothing bought, add turns disabled.
        list.refreshLocationList();
        list.onPrepareOptionsMenu(menu);
        assertFalse(menu.findItem(10).isEnabled());
        PreferenceScreen screen = list.getPreferenceScreen();
        // Sorted by name, not by id: Alpha (id 2) comes before Zoo (id 1).
        assertEquals("Alpha", screen.getPreference(0).getTitle().toString());
        assertEquals("Zoo", screen.getPreference(1).getTitle().toString());

        // A tap opens that location's settings; "add" opens a new, unused id.
        screen.getPreference(1).performClick();
        assertEquals("1", shadowOf(activity).getNextStartedActivityForResult().intent.getStringExtra("locationId"));
        list.onOptionsItemSelected(menu.findItem(10));
        Intent add = shadowOf(activity).getNextStartedActivityForResult().intent;
        // Ids 1 and 2 are taken, so the new location gets 3.
        assertEquals("3", add.getStringExtra("locationId"));
        assertTrue(add.getBooleanExtra("add", false));
    }
}
