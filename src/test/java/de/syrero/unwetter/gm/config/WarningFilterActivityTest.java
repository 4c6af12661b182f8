/*
 * Robolectric tests for the warning filter screen: a tree of warning groups, each with folded
 * types, every node carrying a checkbox. A location's filter is stored in its preferences under
 * "filter_cb" as comma-separated type ids. `collect` walks the view tree and maps checkboxes by
 * node type id and expand buttons by "expand <id>". Tests tick boxes, then pause or finish the
 * screen and compare the stored filter as a set. Further checks cover how
 * `WarningFilterActivity`'s static helpers build the default filter and narrow the types by the
 * region's providers.
 */
package de.syrero.unwetter.gm.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import de.syrero.unwetter.gm.R;
import unnamed.LocationUtils;
import unnamed.NotificationHelper;
import unnamed.ProviderStore;

@RunWith(RobolectricTestRunner.class)
public class WarningFilterActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** Starts the screen as the location settings do. */
    private ActivityController<WarningFilterActivity> start(String locationId) {
        Intent intent = new Intent(app, WarningFilterActivity.class);
        intent.setAction("none");
        intent.putExtra("locationId", locationId);
        return Robolectric.buildActivity(WarningFilterActivity.class, intent).setup();
    }

    /**
     * Rebuilt by `collect` in each test once the screen is set up.
     */
    private Map<String, View> views;

    /** The checkboxes of the tree by the type id of their node, the expand buttons as "expand <id>". */
    private static Map<String, View> collect(View view, Map<String, View> found) {
        if (view instanceof CheckBox && view.getTag(R.id.second) != null) {
            found.put(((WarningFilterActivity.WarningNode) view.getTag(R.id.second)).typeId, view);
        }
        if (view.getTag() instanceof WarningFilterActivity.RowTag) {
            found.put("expand " + ((WarningFilterActivity.RowTag) view.getTag()).node.typeId, view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), found);
            }
        }
        return found;
    }

    private CheckBox box(String typeId) {
        return (CheckBox) views.get(typeId);
    }

    /**
     * The stored order is not fixed, so filters are compared as sets.
     */
    private static Set<String> split(String s) {
        return new HashSet<>(Arrays.asList(s.split(",")));
    }

    @Test
    public void filterSavesTheTickedTypesUnderFilterCbForTheLocation() {
        SharedPreferences prefs = LocationUtils.getPreferences(app, "7");
        // Location "7" starts with two ticked types, in groups 1 and 3.
        prefs.edit().putString("filter_cb", "1_1_1,3_1_1").commit();

        ActivityController<WarningFilterActivity> controller = start("7");
        views = collect(controller.get().findViewById(R.id.parent), new HashMap<>());
        assertTrue(box("1_1_1").isChecked());
        assertFalse(box("1_1_2").isChecked());
        // a group with some of its types ticked counts as ticked
        assertTrue(box("1").isChecked());
        assertFalse(box("5").isChecked());
        // the group's types are folded away until its button shows them
        View expand = views.get("expand 1");
        // The view three levels above box 1_1 is the folded container of group 1's types.
        assertEquals(View.GONE, ((View) box("1_1").getParent().getParent().getParent()).getVisibility());
        expand.performClick();
        assertEquals(View.VISIBLE, ((View) box("1_1").getParent().getParent().getParent()).getVisibility());
        assertEquals("Hide the types of Thunderstorm", expand.getContentDescription().toString());

        // Unticks group 1's only ticked type, so group 1 turns unticked.
        box("1_1_1").performClick();
        // ticking a group ticks all its types
        box("5").performClick();
        assertTrue(box("5_2_1").isChecked());
        assertFalse(box("1").isChecked());

        // Pausing saves the filter: 3_1_1 kept, 1_1_1 dropped, and both types of group 5 added.
        controller.pause();
        assertEquals(split("3_1_1,5_1_1,5_2_1"), split(prefs.getString("filter_cb", null)));
        // the main location's filter stays untouched
        assertFalse(LocationUtils.getPreferences(app, null).contains("filter_cb"));
    }

    @Test
    public void withoutAStoredFilterEveryTypeButTheIgnoredOnesIsTickedAsTheDefaultFilterSays() {
        // The default filter lists every type except the ignored ones, such as 12_1_5.
        Set<String> expected = split("1_1_1,1_1_2,1_2_1,3_1_1,3_1_2,5_1_1,5_2_1,12_1_1");
        assertEquals(expected, split(WarningFilterActivity.getDefaultWarningFilter(app)));

        ActivityController<WarningFilterActivity> controller = start("7");
        views = collect(controller.get().findViewById(R.id.parent), new HashMap<>());
        // Group 12 is ticked through its other types while 12_1_5 stays unticked. Group 13's only
        // type is ignored, so group 13 starts unticked.
        assertFalse(box("12_1_5").isChecked());
        assertTrue(box("12").isChecked());
        // a group whose only type is ignored starts unticked
        assertFalse(box("13").isChecked());

        // Finishing saves too; with nothing stored, the default filter is written for location
        // "7".
        controller.get().finish();
        assertEquals(expected, split(LocationUtils.getPreferences(app, "7").getString("filter_cb", null)));
    }

    @Test
    public void theRegionsProvidersDecideWhichTypesTheTreeHolds() {
        // Inserts a provider "nl_1" of group knmi with box top 53, left 3, bottom 50, right 7 and
        // id range 400 to 500. Region id "420" falls in that range.
        ProviderStore store = new ProviderStore(app).open();
        ContentValues row = new ContentValues();
        row.put("name", "nl_1");
        row.put("groupName", "knmi");
        row.put("top", 53f);
        row.put("left", 3f);
        row.put("bottom", 50f);
        row.put("right", 7f);
        row.put("copyright", "KNMI");
        row.put("idStart", 400);
        row.put("idEnd", 500);
        store.database.insert("providers2", null, row);
        store.close();
        // The warning type tree is read from the raw `warningtypes` JSON.
        String json = NotificationHelper.readRawResource(app, R.raw.warningtypes);
        Set<String> regions = new HashSet<>(Arrays.asList("420"));

        // 5_2 is for knmi, 12_1_5 for smhi only: the one is kept, the other left out
        Set<String> types = WarningFilterActivity.getAllWarningTypes(
                WarningFilterActivity.getWarningTypeEntities(app, json, regions, false));
        assertTrue(types.contains("5_2_1"));
        assertFalse(types.contains("12_1_5"));
        assertTrue(types.contains("12_1_1"));

        // a region id that no provider covers filters nothing out
        assertTrue(WarningFilterActivity.getAllWarningTypes(WarningFilterActivity.getWarningTypeEntities(app, json,
                new HashSet<>(Arrays.asList("900")), false)).contains("12_1_5"));
    }
}
