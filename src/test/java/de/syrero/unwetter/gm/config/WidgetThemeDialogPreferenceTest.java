/*
 * Checks that the widget settings dialog preference stores its theme and location choice and asks
 * the widget to redraw. setUp writes a saved location "7" named "Harbour" into the main location's
 * preferences, so a widget can be moved onto it and the name can show in the summary. Each test
 * builds the preference from a widget key, calls setThemeAndLocation and then persistValue, and
 * reads the stored files back.
 */
package de.syrero.unwetter.gm.config;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import unnamed.LocationUtils;
import unnamed.WidgetUtils;

@RunWith(RobolectricTestRunner.class)
public class WidgetThemeDialogPreferenceTest {

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        LocationUtils.getPreferences(app, null).edit()
                .putStringSet("locations", new HashSet<>(Arrays.asList("7"))).commit();
        LocationUtils.getPreferences(app, "7").edit().putString("name", "Harbour").commit();
    }

    /** The dialog's choice is stored: theme in the widget's file, the widget under its location, a redraw asked for. */
    @Test
    public void choiceIsSavedAndRedraws() {
        // Every lookup below uses widget id 42, which comes from the "widget_42" key; a widget
        // with nothing stored starts at theme 2 with no location.
        WidgetThemeDialogPreference preference = new WidgetThemeDialogPreference(app, "widget_42");
        assertEquals(2, preference.theme);
        assertNull(preference.locationId);

        preference.setThemeAndLocation(0, "7");
        preference.persistValue();

        assertEquals(0, WidgetUtils.getPrefs(app, 42).getInt("widgetTheme_bg", 2));
        assertEquals("7", LocationUtils.getLocationId(app, 42));
        assertArrayEquals(new int[]{42}, LocationUtils.getWidgetIds(app, "7"));
        // Theme 0 is shown as "Dark", joined to the location name with a middle dot.
        assertEquals("Harbour · Dark", preference.getSummary().toString());

        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // The newest broadcast is the redraw request; it is addressed to this app's package alone
        // and names only widget 42.
        Intent update = sent.get(sent.size() - 1);
        assertEquals(AppWidgetManager.ACTION_APPWIDGET_UPDATE, update.getAction());
        assertEquals(app.getPackageName(), update.getPackage());
        assertArrayEquals(new int[]{42}, update.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS));

        // Moved back to the main location, the widget leaves the saved location's set.
        preference.setThemeAndLocation(1, null);
        preference.persistValue();
        assertNull(LocationUtils.getLocationId(app, 42));
        assertEquals(0, LocationUtils.getWidgetIds(app, "7").length);
        // With no location, the widget id is kept as the string "42" in the main location's
        // "widgets" set.
        assertTrue(LocationUtils.getPreferences(app, null).getStringSet("widgets", null).contains("42"));
        // A fresh instance reads theme 1 back, which shows the value was written to storage and
        // not only held in the field.
        assertEquals(1, new WidgetThemeDialogPreference(app, "widget_42").theme);
    }

    /** A change listener that refuses the value {theme, locationId} keeps the stored choice. */
    @Test
    public void refusedChangeStoresNothing() {
        WidgetThemeDialogPreference preference = new WidgetThemeDialogPreference(app, "widget_5");
        Object[][] seen = new Object[1][];
        preference.setOnPreferenceChangeListener((p, value) -> {
            // The listener gets the pending choice as an Object[] of {theme, locationId};
            // returning false must leave theme 2 and no location in storage.
            seen[0] = (Object[]) value;
            return false;
        });
        preference.setThemeAndLocation(0, "7");
        preference.persistValue();

        assertArrayEquals(new Object[]{0, "7"}, seen[0]);
        assertEquals(2, WidgetUtils.getPrefs(app, 5).getInt("widgetTheme_bg", 2));
        assertNull(LocationUtils.getLocationId(app, 5));
    }
}
