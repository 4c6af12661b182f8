/*
 * Robolectric tests of the main location's home-screen widget: which warning it shows, the arrows
 * that step between warnings, the planned redraw, the redraw after an app update and the theme
 * saved from the configure screen. setUp gives WorkManager one worker thread, starts the backend,
 * stores a manual main location at the Mitte coordinates and loads the regions there, so warnings
 * with regionId DE1 belong to the location. Tests store warnings directly in WarningStore and
 * place a widget through the shadow AppWidgetManager; the provider's update has the worker draw
 * it. They then read the drawn views, the started intents and the enqueued redraw work. Drawing
 * runs off the main thread, so waitUntil polls the views while running the main looper.
 */
package de.syrero.unwetter.gm.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.work.Configuration;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;

import de.syrero.unwetter.gm.R;
import de.syrero.unwetter.gm.UnwetterActivity;
import de.syrero.unwetter.gm.config.WidgetThemeActivity;
import de.syrero.unwetter.gm.util.WarningPageFragment;
import de.syrero.unwetter.gm.TestBackend;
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
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import unnamed.LocationUtils;
import unnamed.RegionLoader;
import unnamed.WarningStore;
import unnamed.WidgetConfigureFragment;
import unnamed.WidgetUtils;

/** The home-screen widget of the main location: its warnings, arrows, next redraw and theme. */
@RunWith(RobolectricTestRunner.class)
public class UnwetterWidgetTest {

    /**
     * Coordinates of the main location; downloadRegionsAt takes them in lon, lat order.
     */
    private static final double LAT = 52.52, LON = 13.40;
    /**
     * One hour in milliseconds, for the validity windows of the test warnings.
     */
    private static final long HOUR = 3600000L;

    private Application app;
    private BackendServer server;
    private AppWidgetManager widgets;
    /**
     * The only WorkManager thread: it runs tasks in order, so an empty task submitted and awaited
     * in placeWidget ends after all work queued before it.
     */
    private final ExecutorService workers = Executors.newSingleThreadExecutor();
    /**
     * Taken once per test instance; every warning time is derived from it.
     */
    private final long now = System.currentTimeMillis();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // the app's WorkManager set-up, on one worker thread the test can wait for
        WorkManager.initialize(app, new Configuration.Builder().setExecutor(workers).build());
        server = TestBackend.start(app);
        server.addRegion(TestBackend.mitte());
        LocationUtils.getPreferences(app, null).edit().putString("latitude_new", String.valueOf(LAT))
                .putString("longitude_new", String.valueOf(LON)).putBoolean("location_main_automatic", false).commit();
        // Loading the regions at the location lets the widget name it "Mitte".
        RegionLoader.downloadRegionsAt(app, new double[] {LON, LAT});
        widgets = AppWidgetManager.getInstance(app);
    }

    @After
    public void tearDown() throws Exception {
        TestBackend.stop(app, server);
        workers.shutdown();
    }

    /** Two stored warnings: the more severe is shown first, the arrow steps to the other one. */
    @Test
    public void showsTheMoreSevereWarningAndStepsToTheOther() throws Exception {
        // Severity "2" with type "1" against severity "4" with type "3"; the titles differ, so the
        // description shows which one is drawn.
        Map<String, String> minor = store(warning("e1", "2", "1", now - HOUR, now + 5 * HOUR));
        Map<String, String> severe = store(warning("e2", "4", "3", now - HOUR, now + 5 * HOUR));
        int id = placeWidget();

        View view = shadowOf(widgets).getViewFor(id);
        assertEquals("Mitte", text(view, R.id.title));
        assertEquals(View.VISIBLE, view.findViewById(R.id.content).getVisibility());
        assertEquals(View.GONE, view.findViewById(R.id.empty).getVisibility());
        // The message shows description and title when the check fails.
        assertTrue(description(view) + " / " + title(severe), description(view).contains(title(severe)));
        assertFalse(description(view) + " / " + title(minor), description(view).contains(title(minor)));

        // the visible arrow (next at the first entry, previous at the last) leads to the other warning
        View arrow = view.findViewById(R.id.next).getVisibility() == View.VISIBLE && view.findViewById(R.id.next).isEnabled()
                ? view.findViewById(R.id.next) : view.findViewById(R.id.previous);
        assertEquals(View.VISIBLE, arrow.getVisibility());
        arrow.performClick();
        ShadowLooper.idleMainLooper();
        // Robolectric records the started service without running it, so the test builds it and
        // calls onHandleIntent itself.
        Intent tap = shadowOf(app).getNextStartedService();
        assertEquals(UnwetterWidgetServiceGingerbread.class.getName(), tap.getComponent().getClassName());
        UnwetterWidgetServiceGingerbread service = Robolectric.buildService(UnwetterWidgetServiceGingerbread.class, tap).create().get();
        // Creating the service posted a foreground notification.
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        service.onHandleIntent(tap);

        view = shadowOf(widgets).getViewFor(id);
        assertTrue(description(view).contains(title(minor)));
        assertFalse(description(view).contains(title(severe)));
        // After stepping forward the widget is on the last entry and shows previous; after
        // stepping back it is on the first and hides previous.
        assertEquals(arrow.getId() == R.id.next ? View.VISIBLE : View.GONE, view.findViewById(R.id.previous).getVisibility());

        // a tap on the widget opens the app at the warning shown
        view.findViewById(R.id.area).performClick();
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(UnwetterActivity.class.getName(), open.getComponent().getClassName());
        // The tap carries the type of the minor warning ("1"), the one now shown, and the widget's
        // id.
        assertEquals("1", open.getStringExtra("warningTypeId"));
        assertEquals(id, open.getIntExtra("appWidgetId", -1));
    }

    /** No warning for the location: the widget says so, without arrows or list, and plans no redraw. */
    @Test
    public void locationWithoutWarningsShowsNoWarnings() throws Exception {
        int id = placeWidget();

        View view = shadowOf(widgets).getViewFor(id);
        assertEquals("Mitte", text(view, R.id.title));
        assertEquals(View.VISIBLE, view.findViewById(R.id.empty).getVisibility());
        assertEquals(app.getString(R.string.widget_no_warnings), text(view, R.id.empty));
        assertEquals(View.GONE, view.findViewById(R.id.content).getVisibility());
        assertEquals(View.GONE, view.findViewById(R.id.previous).getVisibility());
        assertEquals(View.GONE, view.findViewById(R.id.next).getVisibility());
        // Nothing to show, so no redraw work is enqueued.
        assertTrue(nextRedraws(id).isEmpty());
    }

    /** The next redraw comes when the first warning ends; with a warning of a later day, by midnight. */
    @Test
    public void nextRedrawAtTheEarliestExpiryOrMidnight() throws Exception {
        // e1 ends after 2 hours and e2 after 5, so the redraw is planned at the earlier end.
        store(warning("e1", "2", "1", now - HOUR, now + 2 * HOUR));
        store(warning("e2", "4", "3", now - HOUR, now + 5 * HOUR));
        int id = placeWidget();
        assertRedrawAt(now + 2 * HOUR, id);

        // the current warnings gone, a warning of a later day is left: redrawn at midnight, before it ends
        WarningStore warnings = new WarningStore(app);
        warnings.openDatabase();
        // Deleting everything expired at now + 6 hours removes e1 and e2.
        warnings.deleteExpired(new Date(now + 6 * HOUR));
        warnings.close();
        // e3 starts after 49 hours and ends after 72, so the expected redraw is the next local
        // midnight and not its end.
        store(warning("e3", "3", "5", now + 49 * HOUR, now + 72 * HOUR));
        redraw(id);
        // Next local midnight from the device clock: tomorrow at 00:00:00.000.
        Calendar midnight = Calendar.getInstance();
        midnight.add(Calendar.DAY_OF_YEAR, 1);
        midnight.set(Calendar.HOUR_OF_DAY, 0);
        midnight.set(Calendar.MINUTE, 0);
        midnight.set(Calendar.SECOND, 0);
        midnight.set(Calendar.MILLISECOND, 0);
        assertRedrawAt(midnight.getTimeInMillis(), id);
    }

    /** After an update of the app (its broadcast carries no data), the widgets are redrawn. */
    @Test
    public void appUpdateRedrawsTheWidgets() throws Exception {
        int id = placeWidget();
        Map<String, String> severe = store(warning("e2", "4", "3", now - HOUR, now + 5 * HOUR));

        // The broadcast goes to the app's own package without extras; the receiver has to redraw
        // every widget from stored data.
        app.sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED).setPackage(app.getPackageName()));
        // The severe warning was stored after placing, so only a redraw can show it.
        waitUntil(() -> description(shadowOf(widgets).getViewFor(id)).contains(title(severe)));
    }

    /** The configure screen: dark chosen in the theme dialog is saved as widgetTheme_bg and redrawn. */
    @Test
    public void themeChosenOnTheConfigureScreenIsSavedAndRedraws() throws Exception {
        int id = placeWidget();
        // Resource id of the background drawn with the default theme, compared as is.
        assertEquals(2131231500, backgroundOf(id));

        Intent configure = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
        ActivityController<WidgetThemeActivity> controller = Robolectric.buildActivity(WidgetThemeActivity.class, configure).setup();
        WidgetThemeActivity activity = controller.get();
        WidgetConfigureFragment screen = null;
        // Of the activity's fragments the last WidgetConfigureFragment is used.
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof WidgetConfigureFragment) {
                screen = (WidgetConfigureFragment) f;
            }
        }
        // The preference "widget_<id>" opens the theme dialog of that widget.
        screen.findPreference("widget_" + id).performClick();
        ShadowLooper.idleMainLooper();
        // The dialog fragment is found under the tag the preference library gives it.
        DialogFragment dialogFragment = (DialogFragment) screen.getParentFragmentManager()
                .findFragmentByTag("android.support.v7.preference.PreferenceFragment.DIALOG");
        AlertDialog dialog = (AlertDialog) dialogFragment.getDialog();
        ((Spinner) dialog.findViewById(R.id.theme)).setSelection(0);
        ShadowLooper.idleMainLooper();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        assertEquals(0, WidgetUtils.getPrefs(app, id).getInt("widgetTheme_bg", 2));
        // The result is OK and carries the widget id, as a widget configure activity returns to
        // the launcher.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(id, shadowOf(activity).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
        assertTrue(activity.isFinishing());
        // The redraw is asynchronous; it ends when the background's resource id changes.
        waitUntil(() -> backgroundOf(id) == 2131231499);
    }

    /**
     * Builds a warning in the string map insertWarning takes: published a minute before now, valid
     * from from till till, with expires equal to validTo.
     */
    private Map<String, String> warning(String eId, String severity, String type, long from, long till) {
        Map<String, String> data = new HashMap<>();
        data.put("regionId", "DE1");
        data.put("eId", eId);
        data.put("cancellation", "false");
        data.put("published", String.valueOf(now - 60000L));
        data.put("validFrom", String.valueOf(from));
        data.put("validTo", String.valueOf(till));
        data.put("expires", String.valueOf(till));
        data.put("text", "Text " + eId);
        data.put("severity", severity);
        data.put("warningTypeId", type);
        data.put("certainty", "2");
        data.put("geoType", "1");
        data.put("lang", "de");
        data.put("warningSource", "dwd");
        return data;
    }

    /**
     * The insert must report success; the store is closed even on failure, and the map is returned
     * for title().
     */
    private Map<String, String> store(Map<String, String> warning) {
        WarningStore store = new WarningStore(app);
        store.openDatabase();
        try {
            assertTrue(store.insertWarning(warning));
        } finally {
            store.close();
        }
        return warning;
    }

    /** Places a widget as the launcher does; the provider's update has it drawn by the widget worker. */
    private int placeWidget() throws Exception {
        // Creating the widget has the shadow call the provider's update, which queues the drawing.
        int id = shadowOf(widgets).createWidget(UnwetterWidgetProvider.class, R.layout.widget);
        // drawn: the area's description is set and no longer the loading one
        waitUntil(() -> !description(shadowOf(widgets).getViewFor(id)).equals("null")
                && !description(shadowOf(widgets).getViewFor(id)).equals(app.getString(2131886507)));
        // Waits for any work still on the single worker thread, so no drawing runs into the test.
        workers.submit(() -> { }).get();
        return id;
    }

    /** Redraws as a tap on the widget's arrows starts it: the widget service with the widget's id. */
    private void redraw(int id) {
        Intent intent = new Intent(app, UnwetterWidgetServiceGingerbread.class).putExtra("appWidgetId", id);
        // Creates the service and runs onHandleIntent on the test thread, so the widget is redrawn
        // when this returns.
        Robolectric.buildService(UnwetterWidgetServiceGingerbread.class, intent).create().get().onHandleIntent(intent);
    }

    /** The run times of the widget's pending redraws. */
    private List<Long> nextRedraws(int id) throws Exception {
        List<Long> times = new ArrayList<>();
        // Redraw work is tagged "<package>_<REFRESH_ACTION>_<id>".
        String tag = app.getPackageName() + "_" + UnwetterWidgetServiceGingerbread.REFRESH_ACTION + "_" + id;
        for (WorkInfo info : WorkManager.getInstance(app).getWorkInfosByTag(tag).get()) {
            if (info.getState() == WorkInfo.State.ENQUEUED) {
                // Room refuses the main thread
                times.add(Executors.newSingleThreadExecutor().submit(() -> WorkManagerImpl.getInstance(app).getWorkDatabase()
                        .workSpecDao().getWorkSpec(info.getId().toString()).calculateNextRunTime()).get());
            }
        }
        return times;
    }

    /** One redraw pending, at the time asked for (its delay is taken from the clock when scheduled). */
    private void assertRedrawAt(long expected, int id) throws Exception {
        List<Long> times = nextRedraws(id);
        assertEquals(1, times.size());
        // Within 10 seconds, since the delay starts from the clock at scheduling and not from now.
        assertTrue(times.get(0) + " vs " + expected, Math.abs(times.get(0) - expected) < 10000);
    }

    private int backgroundOf(int id) {
        ImageView background = shadowOf(widgets).getViewFor(id).findViewById(android.R.id.background);
        // The drawable's source resource id, as Robolectric records it.
        return shadowOf(background.getDrawable()).getCreatedFromResId();
    }

    private String title(Map<String, String> warning) throws Exception {
        // Builds the title as the warning page does, from type and severity only.
        return WarningPageFragment.getTitle(app, new JSONObject().put("warningTypeId", warning.get("warningTypeId"))
                .put("severity", warning.get("severity")));
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static String description(View view) {
        // String.valueOf turns a missing description into "null", which placeWidget waits to
        // change.
        return String.valueOf(view.findViewById(R.id.area).getContentDescription());
    }

    private interface Condition {
        boolean met() throws Exception;
    }

    private static void waitUntil(Condition condition) throws Exception {
        // Up to 400 rounds of 25 ms, about 10 seconds, running main-looper tasks each round; the
        // last check fails with a timeout message.
        for (int i = 0; i < 400 && !condition.met(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(25);
        }
        assertTrue("not reached in time", condition.met());
    }
}
