/*
 * Robolectric tests of the Weather activity's forecast list. setUp starts a BackendServer on a
 * free port, points HttpClient at it through a system property and stores location "1". start
 * loads the places into the server and opens Weather for location 1. The query runs on a
 * background thread, so start polls the main looper until the adapter has rows, then lays out the
 * RecyclerView at 480×4000 so rows get views. Tests pick adapter rows by type, click their views
 * and check the intents, snackbar and server requests. tearDown ends the activity and clears the
 * property so later tests do not reach this stopped server.
 */
package de.syrero.unwetter.gm.weather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import de.syrero.unwetter.gm.R;
import de.syrero.unwetter.server.BackendServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import unnamed.ClickableItem;
import unnamed.DayForecastItem;
import unnamed.ForecastAdapter;
import unnamed.HttpClient;
import unnamed.ListItem;
import unnamed.ForecastRow;
import unnamed.TextListItem;
import unnamed.ValueHolder;
import unnamed.WarningItem;

@RunWith(RobolectricTestRunner.class)
public class WeatherTest {
    /**
     * Milliseconds per day, the step between forecast days.
     */
    static final long DAY = 86_400_000L;

    BackendServer server;
    ActivityController<Weather> controller;

    @Before
    public void setUp() throws Exception {
        // Port 0 takes any free port; getBaseUrl reports the one chosen.
        server = new BackendServer(0);
        server.start();
        System.setProperty(HttpClient.SERVER_PROPERTY, server.getBaseUrl());
        // Location "1" stands in Hamburg; the server knows Hamburg and, farther away, Munich.
        LocationPrefs.put("1", "Hamburg", 9.99, 53.55);
    }

    @After
    public void tearDown() {
        if (controller != null) {
            // controller is still null when a test failed before start.
            controller.pause().stop().destroy();
        }
        System.clearProperty(HttpClient.SERVER_PROPERTY);
        server.stop();
    }

    /**
     * Builds one place in the server's JSON form; rid is added only when given.
     */
    static JSONObject place(String name, double lat, double lon, String rid, JSONArray warnings) throws Exception {
        long now = System.currentTimeMillis();
        JSONArray days = new JSONArray();
        // Yesterday is past and left out by the server; today and two more days follow.
        for (int i = -1; i < 3; i++) {
            // i runs from -1 to 2, so tomorrow (i = 1) has rain, 21° / 11° and wind 16 from 225;
            // sunrise and sunset are an hour either side of now.
            days.put(new JSONObject().put("t", now + i * DAY).put("c", "*").put("ct", i == 1 ? "rain" : "clear")
                    .put("tx", 20 + i).put("tn", 10 + i).put("wb", 225).put("ws", 15 + i).put("h", 60)
                    .put("sr", now - 3_600_000L).put("ss", now + 3_600_000L));
        }
        // Current weather: 13.2 degrees is shown as "13°", wind 12 from 90 as "12 km/h E".
        JSONObject current = new JSONObject().put("te", 13.2).put("c", "*").put("ct", "cloudy").put("wb", 90).put("ws", 12).put("h", 70);
        JSONObject p = new JSONObject().put("name", name).put("lat", lat).put("lon", lon).put("tz", "Europe/Berlin")
                .put("current", current).put("days", days).put("warnings", warnings);
        if (rid != null) {
            p.put("rid", rid);
        }
        return p;
    }

    static JSONObject warning(String eid, int severity, long validTo) throws Exception {
        // Valid since a day ago in region 102000000 with type 12; validTo decides whether the
        // warning has ended.
        return new JSONObject().put("rid", "102000000").put("eid", eid).put("vf", System.currentTimeMillis() - DAY)
                .put("vt", validTo).put("wt", "12").put("s", severity);
    }

    Weather start(JSONObject... places) throws Exception {
        JSONArray list = new JSONArray();
        for (JSONObject p : places) {
            list.put(p);
        }
        server.load(new JSONObject().put("places", list));
        // locationId "1" makes the activity use the stored Hamburg location.
        controller = Robolectric.buildActivity(Weather.class, new Intent().putExtra("locationId", "1")).setup();
        Weather weather = controller.get();
        // The answer comes on a background thread and is shown on the main thread.
        long end = System.currentTimeMillis() + 10_000;
        // Stops after 10 seconds even when no rows arrive.
        while (adapter(weather).getItems().isEmpty() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // One more idle for work posted after the rows arrived.
        shadowOf(Looper.getMainLooper()).idle();
        layout(weather);
        return weather;
    }

    static ForecastAdapter adapter(Weather weather) {
        return (ForecastAdapter) ((RecyclerView) weather.findViewById(R.id.forecast_list)).getAdapter();
    }

    static RecyclerView layout(Weather weather) {
        RecyclerView list = weather.findViewById(R.id.forecast_list);
        // Exact 480×4000 px, tall enough that the rows the tests use get bound views.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        return list;
    }

    /**
     * Keeps adapter order, so get(0) is the first row of that type.
     */
    static <T> List<T> rows(Weather weather, Class<T> type) {
        List<T> found = new ArrayList<>();
        for (ForecastRow item : adapter(weather).getItems()) {
            if (type.isInstance(item)) {
                found.add(type.cast(item));
            }
        }
        return found;
    }

    static View viewOf(Weather weather, ForecastRow item) {
        RecyclerView list = layout(weather);
        // Lays out first so the row has a view holder; the position is the item's index in the
        // adapter.
        return list.findViewHolderForAdapterPosition(adapter(weather).getItems().indexOf(item)).itemView;
    }

    @Test
    public void showsTheForecastAndWarningsOfTheNearestPlace() throws Exception {
        long now = System.currentTimeMillis();
        // "ended" stopped a minute ago; the strip showing only two warnings shows it was left out.
        JSONArray warnings = new JSONArray().put(warning("e1", 2, now + DAY)).put(warning("e2", 3, now + DAY))
                .put(warning("ended", 3, now - 60_000L));
        // Munich comes first, yet Hamburg, nearest to the stored location, is shown.
        Weather weather = start(place("Munich", 48.14, 11.58, null, new JSONArray()), place("Hamburg", 53.55, 10.0, "102000000", warnings));

        ListItem current = rows(weather, ListItem.class).get(0);
        assertEquals("13°", current.title);
        assertEquals("Cloudy", current.subtitle);
        assertEquals("12 km/h E", current.detail);
        List<ClickableItem> days = rows(weather, ClickableItem.class);
        assertEquals(3, days.size());
        assertEquals("Today", days.get(0).title);
        assertEquals("Tomorrow", days.get(1).title);
        assertEquals("Rain", days.get(1).subtitle);
        assertEquals("21° / 11°", days.get(1).detail);

        WarningItem strip = rows(weather, WarningItem.class).get(0);
        assertEquals(2, strip.warnings.size());
        LinearLayout entries = viewOf(weather, strip).findViewById(R.id.warnings);
        // Two warnings and, as the alerts app is not installed, its install entry.
        assertEquals(3, entries.getChildCount());
        assertTrue(String.valueOf(entries.getChildAt(0).getContentDescription()).startsWith("Weather warning (severe)"));

        // The query sends the stored location's coordinates (lon 9.99), not the place's 10.0.
        Map<String, String> asked = server.getRequests().get(0);
        assertEquals("/WeatherQuery/current", asked.get("path"));
        assertEquals("53.55", asked.get("lat"));
        assertEquals("9.99", asked.get("lon"));
    }

    @Test
    public void aFailedQueryShowsThatTheForecastCouldNotBeLoaded() throws Exception {
        // Only the first answer is a 500, which is the one query.
        server.failNext(500, 1);
        Weather weather = start(place("Hamburg", 53.55, 10.0, null, new JSONArray()));

        List<TextListItem> labels = rows(weather, TextListItem.class);
        assertEquals(1, labels.size());
        assertEquals("The forecast could not be loaded.", labels.get(0).text);
        assertTrue(rows(weather, ClickableItem.class).isEmpty());
    }

    @Test
    public void tappingADayOpensAndClosesItsDetails() throws Exception {
        Weather weather = start(place("Hamburg", 53.55, 10.0, null, new JSONArray()));
        // Index 1 is tomorrow; no day is open yet.
        ClickableItem tomorrow = rows(weather, ClickableItem.class).get(1);
        assertTrue(rows(weather, DayForecastItem.class).isEmpty());

        viewOf(weather, tomorrow).performClick();
        List<ForecastRow> items = adapter(weather).getItems();
        // Opening a day inserts its details row right after it.
        DayForecastItem details = (DayForecastItem) items.get(items.indexOf(tomorrow) + 1);
        View detailView = viewOf(weather, details);
        // Tomorrow's wind, speed 15 + 1 from 225.
        assertEquals("16 km/h SW", ((TextView) detailView.findViewById(R.id.day1_wind)).getText().toString());
        // The place gives no precipitation, so its holder stays hidden.
        assertEquals(View.GONE, detailView.findViewById(R.id.day1_precipitationHolder).getVisibility());

        // The details take over the day's click, so tapping them closes the day again.
        detailView.performClick();
        assertTrue(rows(weather, DayForecastItem.class).isEmpty());
    }

    @Test
    public void theWarningsStripOpensTheWarningsPageOrSaysItIsNotAvailable() throws Exception {
        long now = System.currentTimeMillis();
        Weather weather = start(place("Hamburg", 53.55, 10.0, null, new JSONArray()));
        WarningItem strip = rows(weather, WarningItem.class).get(0);
        LinearLayout entries = viewOf(weather, strip).findViewById(R.id.warnings);

        // No warnings and no region: the page is opened with its query starting at "now".
        entries.getChildAt(0).performClick();
        Intent page = shadowOf(weather).getNextStartedActivity();
        // Only the prefix is compared, since "now" changes each run.
        assertTrue(page.getDataString(), page.getDataString().startsWith("https://www.weather-alerts.example/pwa?now="));

        // A region's warnings keep their order when the strip is bound again right to left.
        strip.warnings.add(new unnamed.WarningRecord(warning("a", 2, now + DAY)));
        strip.warnings.add(new unnamed.WarningRecord(warning("b", 3, now + DAY)));
        // Right-to-left layout; binding and laying out twice shows a second bind keeps the order.
        weather.getResources().getConfiguration().setLayoutDirection(new java.util.Locale("ar"));
        adapter(weather).notifyDataSetChanged();
        layout(weather);
        adapter(weather).notifyDataSetChanged();
        layout(weather);
        assertEquals("a", strip.warnings.get(0).eventId);
        entries = viewOf(weather, strip).findViewById(R.id.warnings);
        // The entry at index 1 opens warning "a" with its region and event id.
        entries.getChildAt(1).performClick();
        page = shadowOf(weather).getNextStartedActivity();
        assertTrue(page.getDataString(), page.getDataString().startsWith("https://www.weather-alerts.example/pwa?rid=102000000&eid=a&now="));

        // Where no app opens the page, the snackbar says so.
        shadowOf(weather.getApplication()).checkActivities(true);
        entries.getChildAt(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The snackbar's text view, by the material library's id.
        View snack = weather.findViewById(com.google.android.material.R.id.snackbar_text);
        assertEquals("Not available", ((TextView) snack).getText().toString());
    }

    @Test
    public void nativeAdRowsGoAwayWithTheirLoaderOnceBought() throws Exception {
        // The accepted policy lets the activity add ad rows and an ad loader.
        unnamed.LocationUtils.getPreferences(org.robolectric.RuntimeEnvironment.getApplication(), null)
                .edit().putBoolean("privacyPolicy", true).commit();
        Weather weather = start(place("Hamburg", 53.55, 10.0, null, new JSONArray()));
        assertFalse(rows(weather, ValueHolder.class).isEmpty());
        assertNotNull(weather.adLoader);

        // bought removes the ad rows and clears the loader.
        weather.bought();
        assertTrue(rows(weather, ValueHolder.class).isEmpty());
        assertNull(weather.adLoader);
        // Pausing and resuming does not bring the ad rows back.
        controller.pause().resume();
        assertTrue(rows(weather, ValueHolder.class).isEmpty());
    }

    /** Writes a stored location as the location settings do. */
    static class LocationPrefs {
        static void put(String id, String name, double lon, double lat) {
            // Writes name and coordinates into that location's preferences; commit is synchronous,
            // so start sees them.
            unnamed.LocationUtils.getPreferences(org.robolectric.RuntimeEnvironment.getApplication(), id).edit()
                    .putString("name", name).putString("longitude_new", Double.toString(lon))
                    .putString("latitude_new", Double.toString(lat)).commit();
        }
    }
}
