/*
 * Robolectric tests for the main warnings screen, each run against a local backend that `setUp`
 * starts and `tearDown` stops. `setUp` gives the main location a fixed position and privacy
 * consent, adds a saved location "1" named Work, and downloads the regions around the main
 * position. Tests then start `UnwetterActivity` and check what it shows. The warnings list
 * (`R.id.warnings`) is read as text through `texts`, and the shop dialog through `shop` and
 * `shopTitles`. `tearDown` empties `AdInventory` and `ReminderPrefs.instances` so no state carries
 * into the next test.
 */
package de.syrero.unwetter.gm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.ads.AdInventory;
import com.google.android.gms.ads.rewarded.RewardedAd;

import de.syrero.android.core.widget.MainFragmentActivity;
import de.syrero.unwetter.gm.util.WarningPageFragment;
import de.syrero.unwetter.gm.weather.Weather;
import de.syrero.unwetter.server.BackendServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;

import unnamed.FeatureGate;
import unnamed.LocationUtils;
import unnamed.MoreSoundsDialog;
import unnamed.PrivacyConsentFragment;
import unnamed.RegionLoader;
import unnamed.ReminderPrefs;
import unnamed.SettingsFragment;
import unnamed.Severity;

/** The main screen: the warnings of each location, refresh after a push, its entries, adding a location. */
@RunWith(RobolectricTestRunner.class)
public class UnwetterActivityTest {

    /**
     * Main location position stored in `setUp`. `downloadRegionsAt` takes it longitude first, as
     * `{LON, LAT}`.
     */
    private static final double LAT = 52.52, LON = 13.40;

    private Context context;
    private BackendServer server;
    private SharedPreferences main;
    /**
     * Fixed once per test, so a warning rebuilt by `json` carries the same timestamps as the one
     * pushed or served, and its title matches.
     */
    private final long now = System.currentTimeMillis();

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        server = TestBackend.start(context);
        server.addRegion(TestBackend.mitte());
        // The null location id addresses the main location's preferences. A string id such as "1"
        // addresses a saved location.
        main = LocationUtils.getPreferences(context, null);
        // `privacyPolicy` true keeps the consent wizard from opening; the wizard tests remove it
        // again. `locations` lists the ids of the saved locations, here only "1".
        main.edit().putBoolean("privacyPolicy", true).putString("latitude_new", String.valueOf(LAT))
                .putString("longitude_new", String.valueOf(LON)).putBoolean("location_main_automatic", false)
                .putString("sound_setting", "").putStringSet("locations", new HashSet<>(Arrays.asList("1"))).commit();
        // Location "1" gets a name and a position of its own, so its list section is labelled
        // "Work".
        LocationUtils.getPreferences(context, "1").edit().putString("name", "Work")
                .putString("latitude_new", "48.1").putString("longitude_new", "11.5").commit();
        // Loads the region data for the main position, longitude first, before any screen starts.
        RegionLoader.downloadRegionsAt(context, new double[] {LON, LAT});
    }

    @After
    public void tearDown() throws Exception {
        // the app's singletons keep the application they were made for
        TestBackend.stop(context, server);
        AdInventory.clear();
        ReminderPrefs.instances.clear();
    }

    @Test
    public void startShowsEachLocationWithItsWarningsAndRefreshShowsANewOne() {
        // `setup()` takes the activity through create, start and resume. The try-with-resources
        // closes the controller afterwards.
        try (ActivityController<UnwetterActivity> controller = Robolectric.buildActivity(UnwetterActivity.class).setup()) {
            assertTrue(RuntimeEnvironment.getApplication() instanceof MapAndAdApplication);
            // Each location contributes a name row followed by its warning rows, or a single "No
            // warnings" row. With no warnings that gives four rows: main name, empty, Work, empty.
            assertEquals(Arrays.asList(LocationUtils.getName(context, null), "No warnings", "Work", "No warnings"),
                    texts(controller.get()));

            // Delivers warning e1 as a push while the screen is open. Only the main location's
            // section changes; Work still shows "No warnings".
            TestBackend.receive(TestBackend.warning("e1", "false", now));

            String shown = texts(controller.get()).get(1);
            // The row text begins with the warning's title, so a prefix match is used rather than
            // equality.
            assertTrue(shown, shown.startsWith(de.syrero.unwetter.gm.util.WarningPageFragment.getTitle(context, json("e1"))));
            assertEquals("No warnings", texts(controller.get()).get(3));
        }
    }

    @Test
    public void startFetchesTheServersWarningsAndShowsThemInTheirSeverityColour() throws Exception {
        // The warning exists only on the server, so it can reach the screen only through a fetch,
        // not a push.
        server.addWarning(new JSONObject(TestBackend.warning("e1", "false", now)));
        try (ActivityController<UnwetterActivity> controller = Robolectric.buildActivity(UnwetterActivity.class).setup()) {
            // Runs the queued region-warning load named here synchronously, so its result is on
            // screen before the assertions.
            TestBackend.runWorker(context, null, context.getPackageName() + "_loadRegionWarnings_-1,DE1");

            // Child 0 is the main location's name; child 1 is its first warning row.
            TextView shown = (TextView) ((LinearLayout) controller.get().findViewById(R.id.warnings)).getChildAt(1);
            assertTrue(shown.getText().toString().startsWith(WarningPageFragment.getTitle(context, json("e1"))));
            // severity "4"
            assertEquals(context.getColor(Severity.getColorRes(Severity.ORANGE)), ((ColorDrawable) shown.getBackground()).getColor());
        }
    }

    @Test
    public void aWidgetTapShowsItsWarningInViewAndMarked() {
        // four warnings, shown in the order they were published
        String[] types = {"1_1", "1_2", "3_1", "5_1"};
        // Publish times are now-60000+i ms, so e0 to e3 are strictly increasing by 1 ms and e3
        // (type 5_1, published now-59997) comes last.
        for (int i = 0; i < 4; i++) {
            Map<String, String> warning = TestBackend.warning("e" + i, "false", now);
            warning.put("published", String.valueOf(now - 60000L + i));
            warning.put("warningTypeId", types[i]);
            TestBackend.receive(warning);
        }
        // `newIntent` hands the tap to the already running activity. Its extras name region DE1,
        // e3's publish time and type, the main location (null id) and widget 7.
        try (ActivityController<UnwetterActivity> controller = Robolectric.buildActivity(UnwetterActivity.class).setup()) {
            // as UnwetterWidgetServiceGingerbread builds a warning's tap on the main location's widget
            controller.newIntent(new Intent("7_DE1", null, context, UnwetterActivity.class).putExtra("regionId", "DE1")
                    .putExtra("published", now - 60000L + 3).putExtra("warningTypeId", "5_1").putExtra("widget", true)
                    .putExtra("locationId", (String) null).putExtra("appWidgetId", 7));
            // Lets the posted selection and scroll work run before the layout is inspected.
            ShadowLooper.idleMainLooper();

            // the main location's name, its four warnings: the last one marked, and in view
            LinearLayout list = controller.get().findViewById(R.id.warnings);
            // Children are the main name (0) then e0 to e3 (1 to 4), so child 4 is e3, the warning
            // the tap named.
            View scroll = (View) list.getParent(), marked = list.getChildAt(4);
            for (int i = 0; i < list.getChildCount(); i++) {
                // Only the tapped warning's row may be selected; the name row and the other three
                // must not be.
                assertEquals(i == 4, list.getChildAt(i).isSelected());
            }
            // The marked row must lie wholly inside the scroll view's visible window, from
            // `scrollY` to `scrollY` plus height.
            assertTrue(marked.getTop() >= scroll.getScrollY() && marked.getBottom() <= scroll.getScrollY() + scroll.getHeight());
        }
    }

    @Test
    public void theWizardsResultRegistersTheLocations() {
        // Without consent the wizard opens at start. The stored token "tokenA" becomes the prefix
        // of every registration key.
        main.edit().remove("privacyPolicy").putString("registration_id", "tokenA").commit();
        shadowOf((Application) context).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        UnwetterActivity activity = Robolectric.buildActivity(UnwetterActivity.class).setup().get();
        // Kept so the wizard's result can be delivered back to the activity that started it.
        Intent wizard = shadowOf(activity).getNextStartedActivity();
        // Nothing may be registered before consent is given.
        assertTrue(server.getRegistrations().isEmpty());

        // as PrivacyConsentFragment.finishWithConsent
        main.edit().putBoolean("privacyPolicy", true).commit();
        // Delivers the wizard's result as `RESULT_FIRST_USER`. Registrations are keyed
        // token_locationId, so both the main location ("null") and Work ("1") must appear.
        shadowOf(activity).receiveResult(wizard, Activity.RESULT_FIRST_USER, null);

        assertTrue(server.getRegistrations().containsKey("tokenA_null"));
        assertTrue(server.getRegistrations().containsKey("tokenA_1"));
    }

    @Test
    public void theWizardOpensUntilThePrivacyPolicyIsAccepted() {
        main.edit().remove("privacyPolicy").commit();
        UnwetterActivity activity = Robolectric.buildActivity(UnwetterActivity.class).setup().get();
        Intent next = shadowOf(activity).getNextStartedActivity();
        // The wizard is the generic `MainFragmentActivity` hosting the fragment whose class name
        // travels in the "className" extra.
        assertEquals(MainFragmentActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(PrivacyConsentFragment.class.getName(), next.getStringExtra("className"));
    }

    @Test
    public void eachEntryOpensItsScreen() {
        UnwetterActivity activity = Robolectric.buildActivity(UnwetterActivity.class).setup().get();
        // `getNextStartedActivity` removes the intent it returns, so each assertion sees the
        // intent started by the entry chosen just before it.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_forecast));
        assertEquals(Weather.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_settings));
        assertEquals(SettingsFragment.class.getName(), shadowOf(activity).getNextStartedActivity().getStringExtra("className"));
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_help));
        assertEquals(AppHelp.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_add_location));
        Intent add = shadowOf(activity).getNextStartedActivity();
        assertTrue(add.getBooleanExtra("add", false));
        // With saved location "1" existing, the new location gets the next id, "2".
        assertEquals("2", add.getStringExtra("locationId"));
    }

    @Test
    public void addingPastTheLimitOpensTheShopAndStaysLocked() {
        // Two saved locations already exist, so adding another goes past the limit.
        main.edit().putStringSet("locations", new HashSet<>(Arrays.asList("1", "2"))).commit();
        UnwetterActivity activity = Robolectric.buildActivity(UnwetterActivity.class).setup().get();
        activity.addLocation();
        // Lets the fragment transaction that shows the shop commit.
        ShadowLooper.idleMainLooper();

        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("shop"));
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("shop") instanceof MoreSoundsDialog);
        // No location editor is started, and the "locations" item stays unbought.
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
        assertFalse(FeatureGate.isPurchased(context, "locations"));
    }

    @Test
    public void aShopOpenedDuringTheRewardedUnlockStillOffersWhatIsNotBoughtAndTheUnlockNamesTheOffer() {
        // Stocks a rewarded ad for "full" under this ad unit id, so the temporary unlock can
        // finish without a network.
        AdInventory.offer("ca-app-pub-0000000000000000/0000000000", new RewardedAd("full", 1));
        UnwetterActivity activity = Robolectric.buildActivity(UnwetterActivity.class).setup().get();
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_shop));
        ShadowLooper.idleMainLooper();
        // The position of the temporary full-version entry is passed both as position and as id to
        // the click.
        int temporary = shopTitles(activity).indexOf(context.getString(R.string.sku_temporary_full));
        shop(activity).getListView().performItemClick(null, temporary, temporary);
        ShadowLooper.idleMainLooper();

        TextView snack = activity.findViewById(com.google.android.material.R.id.snackbar_text);
        // After the reward, the snackbar names the unlocked offer and its duration.
        assertEquals("Unlocked: Full version for 7 days", snack.getText().toString());
        // The shop is reopened after the unlock. It must still list the permanent full version,
        // and `iap_full` must stay false: a temporary unlock is not a purchase.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_shop));
        ShadowLooper.idleMainLooper();
        assertTrue(shopTitles(activity).contains(context.getString(R.string.sku_full)));
        assertFalse(main.getBoolean("iap_full", false));
    }

    /**
     * Casts the fragment tagged "shop"; this fails if no shop is showing.
     */
    private static AlertDialog shop(UnwetterActivity activity) {
        return (AlertDialog) ((MoreSoundsDialog) activity.getSupportFragmentManager().findFragmentByTag("shop")).getDialog();
    }

    /**
     * Item titles via `String.valueOf`, in adapter order, so `indexOf` yields the list position to
     * click.
     */
    private static java.util.List<String> shopTitles(UnwetterActivity activity) {
        ListAdapter adapter = shop(activity).getListView().getAdapter();
        java.util.List<String> titles = new java.util.ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            titles.add(String.valueOf(adapter.getItem(i)));
        }
        return titles;
    }

    /**
     * Every child of the warnings list is cast to `TextView`, so any other kind of row makes this
     * throw.
     */
    private static java.util.List<String> texts(UnwetterActivity activity) {
        LinearLayout list = activity.findViewById(R.id.warnings);
        java.util.List<String> texts = new java.util.ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            texts.add(((TextView) list.getChildAt(i)).getText().toString());
        }
        return texts;
    }

    /**
     * Rebuilds the warning the tests push, with the same `now`, so `getTitle` yields the text
     * shown. The checked exception is rethrown unchecked.
     */
    private JSONObject json(String eId) {
        try {
            return new JSONObject(TestBackend.warning(eId, "false", now));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

}
