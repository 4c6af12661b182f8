/*
 * Opens the settings screen of location "7" and drives each kind of dialog it uses, checking the
 * stored value in that location's preference file. Dialog preferences are opened by clicking them,
 * which lets the fragment pick the dialog class. TimeDialog and WeekdayUtils are instead shown
 * directly, with a key argument and the screen as target. A custom preference that has no dialog
 * is refused with an IllegalArgumentException.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Looper;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import de.syrero.android.core.widget.MainFragmentActivity;
import de.syrero.unwetter.gm.R;

/**
 * The preference dialogs the settings screens open, on a location's settings (pref_location) in
 * the fragment host: each stores its value under the key the alarm reads, in the location's file.
 */
@RunWith(RobolectricTestRunner.class)
public class PreferenceDialogsTest {

    /** A settings screen of location "7" that hands its dialogs to BasePreferenceFragment. */
    public static class Host extends BasePreferenceFragment {
        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            // The file name must be set before inflating, so every preference of pref_location
            // reads and writes location 7's file rather than the default one.
            getPreferenceManager().setSharedPreferencesName(LocationUtils.getPreferencesName(getContext(), "7"));
            setPreferencesFromResource(R.xml.pref_location, rootKey);
        }
    }

    private Host start() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainFragmentActivity.class);
        intent.putExtra("className", Host.class.getName());
        MainFragmentActivity activity = Robolectric.buildActivity(MainFragmentActivity.class, intent).setup().get();
        // MainFragmentActivity adds the fragment named by the className extra under the tag
        // "Main".
        return (Host) activity.getSupportFragmentManager().findFragmentByTag("Main");
    }

    private static SharedPreferences prefs() {
        Context context = RuntimeEnvironment.getApplication();
        // The same file Host writes to, read again for each assertion.
        return LocationUtils.getPreferences(context, "7");
    }

    private static AlertDialog show(Host host, DialogFragment dialog, String key) {
        Bundle args = new Bundle(1);
        args.putString("key", key);
        dialog.setArguments(args);
        // The target fragment lets the dialog reach the settings screen that opened it.
        dialog.setTargetFragment(host, 0);
        dialog.show(host.getParentFragmentManager(), "dialog");
        // Idling runs the show transaction, so getDialog() returns the built dialog.
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) dialog.getDialog();
    }

    private static void ok(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void renameThroughTheTextDialog() {
        Host host = start();
        host.findPreference("name").performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // The preference library shows its dialogs under this fixed tag in the screen's fragment
        // manager.
        DialogFragment dialog = (DialogFragment) host.getParentFragmentManager()
                .findFragmentByTag("androidx.preference.PreferenceFragment.DIALOG");
        assertTrue(dialog instanceof EditTextPreferenceDialog);
        ((EditText) dialog.getDialog().findViewById(android.R.id.edit)).setText("Garden");
        ok((AlertDialog) dialog.getDialog());

        assertEquals("Garden", prefs().getString("name", null));
        // getName reads the same key, so the settings entry and the location name are one stored
        // value.
        assertEquals("Garden", LocationUtils.getName(host.getContext(), "7"));
    }

    @Test
    public void listChoiceIsStored() {
        Host host = start();
        host.findPreference("vibration_setting").performClick();
        shadowOf(Looper.getMainLooper()).idle();

        DialogFragment dialog = (DialogFragment) host.getParentFragmentManager()
                .findFragmentByTag("androidx.preference.PreferenceFragment.DIALOG");
        assertTrue(dialog instanceof ListPreferenceDialog);
        AlertDialog alert = (AlertDialog) dialog.getDialog();
        // A click on a row stores that row's entry value at once and closes the dialog, which is
        // why getDialog() is null afterwards without pressing OK.
        shadowOf(alert.getListView()).performItemClick(3);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("3", prefs().getString("vibration_setting", null));
        assertEquals(null, dialog.getDialog());
    }

    @Test
    public void customPreferenceWithoutHandlerIsRefused() {
        Host host = start();
        Preference sound = host.findPreference("sound_setting");
        try {
            ((PreferenceFragmentCompat) host).onDisplayPreferenceDialog(sound);
            fail();
        } catch (IllegalArgumentException e) {
            assertTrue(e.getMessage().contains("StringDialogPreference"));
        }
    }

    @Test
    public void timeWindowInMinutes() {
        Host host = start();
        AlertDialog dialog = show(host, new TimeDialog(), "time_pref_from");
        TimeDialog timeDialog = (TimeDialog) host.getParentFragmentManager().findFragmentByTag("dialog");
        // 7:30 is stored as minutes after midnight: 7 × 60 + 30 = 450.
        timeDialog.picker.setHour(7);
        timeDialog.picker.setMinute(30);
        ok(dialog);

        assertEquals(450, prefs().getInt("time_pref_from", -1));
    }

    @Test
    public void weekdaysAsBitMask() {
        Host host = start();
        AlertDialog dialog = show(host, new WeekdayUtils(), "weekdays");
        // Every day is set by default; Sunday (the last row) is taken out.
        shadowOf(dialog.getListView()).performItemClick(6);
        ok(dialog);

        // All seven days set gives 127; clearing the bit of row 6, which is 64, leaves 63.
        assertEquals(63, prefs().getInt("weekdays", -1));
    }
}
