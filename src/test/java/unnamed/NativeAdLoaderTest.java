/*
 * Drives NativeAdLoader against a fake forecast list and an ad inventory that each test fills. A
 * loaded ad goes into the first empty ValueHolder row, and the adapter is told which row changed.
 * An ad that arrives while the list has no rows waits in pendingAds. clearAds and releaseAds
 * destroy the ads they hold, whether already in a row or still queued, and tearDown empties the
 * inventory so no ad carries over to the next test.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdInventory;
import com.google.android.gms.ads.nativead.NativeAd;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NativeAdLoaderTest {
    /**
     * Ad unit the loader asks for; AdInventory.offer registers ads under the same string so the
     * request can be served.
     */
    static final String UNIT = "YOUR_NATIVE_AD_UNIT_ID";

    /** The forecast list as NativeAdLoader sees it: rows, some of them ad slots. */
    static class Rows extends RowAdapter {
        final List<ForecastRow> items;
        final List<Integer> changed = new ArrayList<>();

        Rows(ForecastRow... rows) {
            // No rows gives a null list rather than an empty one, which is how the loader sees a
            // list that is not built yet; getItemCount maps null to 0.
            items = rows.length == 0 ? null : new ArrayList<>(Arrays.asList(rows));
            // Records only the start position of each change, so a test can tell which row was
            // refreshed.
            registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
                @Override
                public void onItemRangeChanged(int start, int count) {
                    changed.add(start);
                }
            });
        }

        @Override
        public List<ForecastRow> getItems() {
            return items;
        }

        @Override
        public int getItemWidth() {
            return 0;
        }

        @Override
        public android.content.Context getContext() {
            return null;
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // No test attaches this adapter to a RecyclerView, so no holder is ever requested.
            throw new UnsupportedOperationException();
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        }

        @Override
        public int getItemCount() {
            return items == null ? 0 : items.size();
        }
    }

    @After
    public void tearDown() {
        AdInventory.clear();
    }

    @Test
    public void anAvailableAdFillsTheFirstEmptyRowAndNoFillLeavesTheRest() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        NativeAd ad = new NativeAd("headline");
        AdInventory.offer(UNIT, ad);
        ValueHolder first = new ValueHolder();
        ValueHolder second = new ValueHolder();
        // Rows 0 and 2 are not ad slots. With one ad offered, the ad lands in row 1, the first
        // ValueHolder, and row 3 gets nothing.
        Rows rows = new Rows(new NoOpCallbacks(), first, new NoOpCallbacks(), second);
        List<String> ready = new ArrayList<>();

        // As the forecast screen does: loader, adapter, two ads on resume.
        NativeAdLoader loader = new NativeAdLoader(activity, UNIT, false, context -> ready.add("ready"));
        loader.setAdapter(rows);
        loader.requestTwoAds();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, ready.size());
        assertSame(ad, first.getValue());
        assertNull(second.getValue());
        // Only row 1 is notified; the row left empty sends no change.
        assertEquals(Arrays.asList(1), rows.changed);

        // Leaving the screen destroys the ad and empties its row.
        loader.clearAds();
        assertTrue(ad.isDestroyed());
        assertNull(first.getValue());
    }

    @Test
    public void adsRequestedWhenReadyAreLoaded() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        NativeAd ad = new NativeAd("headline");
        AdInventory.offer(UNIT, ad);
        ValueHolder row = new ValueHolder();
        // A one-element array lets the lambda reach the loader while it is still being
        // constructed; the callback only dereferences it after the assignment.
        NativeAdLoader[] loader = new NativeAdLoader[1];

        // The ready callback asks for ads as soon as the loader may load.
        loader[0] = new NativeAdLoader(activity, UNIT, false, context -> loader[0].requestTwoAds());
        loader[0].setAdapter(new Rows(new NoOpCallbacks(), row));
        // Idling lets the ready callback fire, and its request fills the single ad row without the
        // test asking for ads itself.
        shadowOf(Looper.getMainLooper()).idle();

        assertSame(ad, row.getValue());
    }

    @Test
    public void releasedQueuedAdsAreNotHandedOut() {
        NativeAd ad = new NativeAd("headline");
        NativeAdLoader loader = loaderWithWaitingAd(ad);

        // Buying ad removal on the forecast screen releases the ads; none waits to be shown.
        loader.releaseAds();
        assertTrue(ad.isDestroyed());
        assertNull(loader.pollAd());
    }

    @Test
    public void pausingBeforeTheListIsBuiltDoesNotFail() {
        NativeAd ad = new NativeAd("headline");
        NativeAdLoader loader = loaderWithWaitingAd(ad);

        // The pause destroys the waiting ad.
        loader.clearAds();
        loader.releaseAds();
        assertTrue(ad.isDestroyed());
        assertTrue(loader.pendingAds.isEmpty());
    }

    /** A loader whose ad was loaded before the list exists, so the ad waits in the queue. */
    private static NativeAdLoader loaderWithWaitingAd(NativeAd ad) {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        AdInventory.offer(UNIT, ad);
        NativeAdLoader loader = new NativeAdLoader(activity, UNIT, false, context -> { });
        // The empty Rows has a null item list, so the served ad has no row to go to and is queued
        // instead.
        loader.setAdapter(new Rows());
        loader.requestTwoAds();
        shadowOf(Looper.getMainLooper()).idle();
        // Checks the precondition of the tests that use this helper: exactly this ad waits in the
        // queue.
        assertEquals(Arrays.asList(ad), loader.pendingAds);
        return loader;
    }
}
