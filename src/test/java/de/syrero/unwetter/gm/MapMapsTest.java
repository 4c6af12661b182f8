/*
 * Tests the MapMaps picker. Tapping the map moves the marker and reverse-geocodes a name, typing a
 * name geocodes it, and confirming returns the coordinates and name as the activity's result. The
 * PlaceDirectory shadow replaces Geocoder with a static list of two places filled in setUp, so
 * results are fixed. Names match without regard to case, and any point resolves to the nearest
 * place. Each test opens the activity at 9.0 E, 51.0 N for location id "2" and uses awaitTask to
 * wait until the progress view hides, which marks the geocoder task as done.
 */
package de.syrero.unwetter.gm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MapMapsTest.PlaceDirectory.class)
public class MapMapsTest {

    /** The geocoding backend that this machine lacks: a few places, found by name or as the nearest. */
    @Implements(Geocoder.class)
    public static class PlaceDirectory {
        /**
         * Static and shared across tests; setUp clears it first so no places carry over.
         */
        static final List<Address> PLACES = new ArrayList<>();

        @Implementation
        protected static boolean isPresent() {
            // Reports geocoding as available so the activity uses it.
            return true;
        }

        @Implementation
        protected List<Address> getFromLocationName(String name, int maxResults) {
            List<Address> found = new ArrayList<>();
            for (Address place : PLACES) {
                // Trimmed and compared without regard to case, so " berlin " finds Berlin; matches
                // stop being added once maxResults is reached.
                if (place.getFeatureName().equalsIgnoreCase(name.trim()) && found.size() < maxResults) {
                    found.add(place);
                }
            }
            return found;
        }

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            Address nearest = null;
            for (Address place : PLACES) {
                // Keeps the closest place; on a tie the earlier one stays. From 51.0 N, 9.0 E,
                // Kassel at about 0.57 degrees beats Berlin at about 4.66.
                if (nearest == null || distance(place, latitude, longitude) < distance(nearest, latitude, longitude)) {
                    nearest = place;
                }
            }
            List<Address> found = new ArrayList<>();
            // An empty directory or a maxResults of zero gives an empty list.
            if (nearest != null && maxResults > 0) {
                found.add(nearest);
            }
            return found;
        }

        private static double distance(Address place, double latitude, double longitude) {
            // Planar distance in degrees, used only to rank places, not as a real distance.
            return Math.hypot(place.getLatitude() - latitude, place.getLongitude() - longitude);
        }
    }

    private static Address place(String name, double longitude, double latitude) {
        Address address = new Address(Locale.GERMANY);
        address.setFeatureName(name);
        address.setLongitude(longitude);
        address.setLatitude(latitude);
        return address;
    }

    private MapMaps activity;
    private EditText search;

    @Before
    public void setUp() {
        PlaceDirectory.PLACES.clear();
        PlaceDirectory.PLACES.add(place("Kassel", 9.48, 51.31));
        PlaceDirectory.PLACES.add(place("Berlin", 13.40, 52.52));
        // The start position goes in as double extras, but the result returns coordinates as
        // strings, which extra parses.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MapMaps.class)
                .setAction("none")
                .putExtra("locationId", "2")
                .putExtra("longitude_new", 9.0D)
                .putExtra("latitude_new", 51.0D);
        activity = Robolectric.buildActivity(MapMaps.class, intent).setup().get();
        search = activity.findViewById(R.id.textViewTitle);
    }

    /** Serves the main thread until the geocoder task is done. */
    private void awaitTask() throws InterruptedException {
        // The loop idles at least once, so results posted to the main thread arrive even if
        // progress is already hidden; it gives up after 10 seconds, and the assertion then fails.
        View progress = activity.findViewById(R.id.indeterminate_progress);
        long end = System.currentTimeMillis() + 10000;
        do {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        } while (progress.getVisibility() == View.VISIBLE && System.currentTimeMillis() < end);
        assertEquals(View.GONE, progress.getVisibility());
    }

    private void tapMap(float dx, float dy) {
        // The map fragment is found by its tag "mapmapmap".
        SupportMapFragment fragment = (SupportMapFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("mapmapmap");
        View map = fragment.getView();
        // Offsets in pixels from the map's centre; a down and an up at the same point and time
        // make a tap.
        float x = map.getWidth() / 2f + dx;
        float y = map.getHeight() / 2f + dy;
        long now = SystemClock.uptimeMillis();
        map.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        map.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
    }

    private static double extra(Intent result, String key) {
        // Throws if the key is missing or does not hold a number.
        return Double.parseDouble(result.getStringExtra(key));
    }

    @Test
    public void tapMovesTheMarkerAndConfirmReturnsThePointWithItsName() throws Exception {
        assertEquals(new LatLng(51.0, 9.0), activity.marker.getPosition());

        // 200 px right and 200 px up from the centre lands north-east of the start, so both
        // coordinates grow, and Kassel is still the nearest place.
        tapMap(200f, -200f);
        awaitTask();

        LatLng picked = activity.marker.getPosition();
        assertTrue(picked.longitude > 9.0 && picked.latitude > 51.0);
        assertEquals("Kassel", search.getText().toString());

        // The back button confirms the pick and finishes with RESULT_OK.
        activity.findViewById(R.id.imageButtonBack).performClick();

        ShadowActivity shadow = shadowOf(activity);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        Intent result = shadow.getResultIntent();
        assertEquals(picked.longitude, extra(result, "longitude_new"), 1e-9);
        assertEquals(picked.latitude, extra(result, "latitude_new"), 1e-9);
        assertEquals("Kassel", result.getStringExtra("name"));
    }

    @Test
    public void typedNameIsSearchedEvenAfterANameWasFoundAndConfirmReturnsIt() throws Exception {
        // A tap at the centre stays near 9.0 E, 51.0 N, whose nearest place is Kassel.
        tapMap(0f, 0f);
        awaitTask();
        assertEquals("Kassel", search.getText().toString());

        search.setText("Berlin");
        // With a new name typed, the search action searches instead of confirming, so the activity
        // stays open.
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertFalse(activity.isFinishing());
        awaitTask();

        assertEquals(new LatLng(52.52, 13.40), activity.marker.getPosition());
        // The same action on the name just found confirms and finishes.
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);

        assertTrue(activity.isFinishing());
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals(13.40, extra(result, "longitude_new"), 1e-9);
        assertEquals(52.52, extra(result, "latitude_new"), 1e-9);
        assertEquals("Berlin", result.getStringExtra("name"));
    }

    @Test
    public void searchWithAnEmptyFieldOrAnUnknownNameKeepsThePosition() throws Exception {
        // An empty field is searched by a direct call and only sets an error.
        search.setText("");
        activity.searchLocation();
        awaitTask();
        assertNotNull(search.getError());

        search.setText("Atlantis");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        awaitTask();

        // An unknown name leaves the marker where it was, and the result intent still carries the
        // starting longitude 9.0.
        assertEquals("Error: Place not found", search.getError().toString());
        assertFalse(activity.isFinishing());
        assertEquals(new LatLng(51.0, 9.0), activity.marker.getPosition());
        assertEquals(9.0, extra(shadowOf(activity).getResultIntent(), "longitude_new"), 1e-9);
    }
}
