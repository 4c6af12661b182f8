/*
 * Checks the start-up migration that UnwetterActivity runs by staging old-style values in the
 * global and default preference files and reading them back after one full activity start. A
 * stored lastVersion of 0 counts as an update, so old keys are converted, dropped or moved, and
 * lastVersion and lastSdk are set to the running build. With no lastVersion at all, only those two
 * versions are written.
 */
package unnamed;

import de.syrero.unwetter.gm.TestBackend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import de.syrero.unwetter.gm.UnwetterActivity;

@RunWith(RobolectricTestRunner.class)
public class AppUpdaterTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() throws Exception {
        // the app's singletons keep the application they were made for
        TestBackend.resetApp(context);
    }

    private void start() {
        // setup() takes the activity through create, start and resume, which is where the
        // migration runs; the controller is closed when the block ends.
        try (ActivityController<UnwetterActivity> controller = Robolectric.buildActivity(UnwetterActivity.class).setup()) {
            controller.get();
        }
    }

    @Test
    public void startAfterAnUpdateMigratesTheSettingsOnce() {
        SharedPreferences global = LocationUtils.getPreferences(context, null);
        // map_type is stored as an int here, but the assertion below expects the string "2", so
        // the migration rewrites the type as well as keeping the value.
        global.edit().putInt("lastVersion", 0).putInt("lastSdk", 20).putInt("map_type", 2).putBoolean("debugWidget", true).commit();
        // The manual-location flag is read from the default preferences file, not the global one;
        // true there must become location_main_automatic false.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("manual_location_cb", true).commit();

        start();

        assertEquals("2", global.getString("map_type", null));
        // the quiet hours of each location are set to 7:00 to 23:00 (v218)
        assertEquals(420, global.getInt("time_pref_from", -1));
        assertFalse(global.getBoolean("location_main_automatic", true));
        assertFalse(global.contains("debugWidget"));
        assertEquals(AppUtils.getVersionCode(context), global.getInt("lastVersion", -1));
        assertEquals(AppUtils.getSdkInt(), global.getInt("lastSdk", -1));
    }

    @Test
    public void firstStartOfAFreshInstallOnlyNotesTheVersions() {
        start();
        SharedPreferences global = LocationUtils.getPreferences(context, null);
        assertEquals(AppUtils.getVersionCode(context), global.getInt("lastVersion", -1));
        assertEquals(AppUtils.getSdkInt(), global.getInt("lastSdk", -1));
        // Without a previous version no migration step runs, so no theme key appears.
        assertFalse(global.contains("theme"));
    }
}
