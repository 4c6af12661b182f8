/*
 * Loads native ads for the forecast list and places them into the adapter's ValueHolder rows. The
 * constructor initializes the ads SDK; once that succeeds it builds an AdLoader, calls the ready
 * callback and replays any ad count requested earlier. requestAds caps the total at 11 per cycle
 * and adds to remainingLoads, and loadNextAd sends one request at a time, with each load or
 * failure starting the next. A loaded ad fills the first empty ValueHolder or waits in pendingAds
 * for pollAd, and releaseAds and clearAds destroy the loaded ads and reset the count.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.VideoOptions;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdOptions;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class NativeAdLoader {

    public interface AdReadyCallback {
        void onReady(Context context);
    }

    public Context context;
    public boolean personalized = false;
    public AdLoader adLoader = null;
    public RowAdapter adapter;
    /**
     * Ads loaded but not yet placed in a row, handed out oldest first by pollAd.
     */
    public List<NativeAd> pendingAds = new ArrayList<>(11);
    /**
     * Every ad loaded since the last release, kept so that each can be destroyed.
     */
    public List<NativeAd> loadedAds = new ArrayList<>(11);
    /**
     * Ads requested since the last release; requestAds keeps this at 11 or below.
     */
    public int requestedCount = 0;
    public AtomicBoolean initialized = new AtomicBoolean(false);
    /**
     * Ad count asked for before initialization, replayed once the loader exists.
     */
    public AtomicInteger pendingRequests = new AtomicInteger(0);
    /**
     * Requests approved but not yet sent; loadNextAd takes them one at a time.
     */
    public AtomicInteger remainingLoads = new AtomicInteger(0);

    public NativeAdLoader(Activity context, @NonNull String adUnitId, boolean personalized, @NonNull AdReadyCallback adReady) {
        this.context = context;
        this.personalized = personalized;

        VideoOptions videoOptions = new VideoOptions.Builder()
                .setStartMuted(true)
                .build();

        AdsManager.initialize(context, new AdsManager.AdsListener() {
            @Override
            public void onInitialized(boolean success) {
                // A failed initialization leaves this false, so later requestAds calls only add to
                // pendingRequests.
                initialized.set(success);

                if (success) {
                    adLoader = new AdLoader.Builder(NativeAdLoader.this.context, adUnitId).forNativeAd(
                            new NativeAd.OnNativeAdLoadedListener() {
                                /**
                                 * Called when native ad is loaded.
                                 * @param ad the loaded native ad.
                                 */
                                @Override
                                public void onNativeAdLoaded(@NonNull NativeAd ad) {
                                    // Each loaded ad is tracked for destruction, whether it ends
                                    // up in a row or in pendingAds.
                                    loadedAds.add(ad);

                                    synchronized (pendingAds) {
                                        // adapter must be set through setAdapter before any ad
                                        // loads, since it is dereferenced here.
                                        List<ForecastRow> items = adapter.getItems();

                                        boolean handled = false;

                                        if (items != null) {
                                            for (int i = 0; i < items.size() && !handled; i++) {
                                                ForecastRow item = items.get(i);

                                                if (item instanceof ValueHolder) {
                                                    ValueHolder valueHolder = (ValueHolder) item;

                                                    // The first ValueHolder with no value receives the
                                                    // ad, and only that row is redrawn.
                                                    if (valueHolder.getValue() == null) {
                                                        valueHolder.setValue(ad);
                                                        adapter.notifyItemChanged(i);

                                                        handled = true;

                                                        break;
                                                    }
                                                }
                                            }
                                        }

                                        // With no free slot, the ad is queued for a later pollAd.
                                        if (!handled) {
                                            pendingAds.add(ad);
                                        }
                                    }

                                    adLoader.isLoading();

                                    // Moves on to the next queued request now that this load is
                                    // done.
                                    onAdRequestDone(NativeAdLoader.this);
                                }
                            })
                            .withAdListener(new AdListener() {
                                @Override
                                public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                                    // A failed load also advances the queue, so one failure does
                                    // not stall the remaining requests.
                                    onAdRequestDone(NativeAdLoader.this);
                                }
                            })
                            .withNativeAdOptions(new NativeAdOptions.Builder()
                                    // Methods in the NativeAdOptions.Builder class can be
                                    // used here to specify individual options settings.
                                    .setAdChoicesPlacement(NativeAdOptions.ADCHOICES_TOP_RIGHT)
                                    .setMediaAspectRatio(NativeAdOptions.NATIVE_MEDIA_ASPECT_RATIO_LANDSCAPE)
                                    .setVideoOptions(videoOptions)
                                    .build())
                            .build();

                    // The loader exists now, so requests made from onReady start loading at once.
                    adReady.onReady(NativeAdLoader.this.context);

                    // getAndSet(0) takes the stored count exactly once. Example: two requestAds(2)
                    // calls before initialization are replayed as requestAds(4).
                    int requests = pendingRequests.getAndSet(0);

                    if (requests > 0) {
                        requestAds(requests);
                    }
                }
            }
        });
    }

    public static void onAdRequestDone(NativeAdLoader loader) {
        loader.loadNextAd();
    }

    /**
     * Counts empty ValueHolder rows, subtracts the ads already queued and asks for one extra.
     * Example: 3 empty rows and 1 queued ad request 3 ads. Does nothing before the loader exists
     * or while a load is running.
     */
    public void fillPlaceholders() {
        if (adLoader != null && !adLoader.isLoading()) {
            List<ForecastRow> items = adapter.getItems();

            if (items != null) {
                int requestedAdd = 0;

                for (ForecastRow item : items) {
                    if (item instanceof ValueHolder) {
                        ValueHolder valueHolder = (ValueHolder) item;
                        if (valueHolder.getValue() == null) {
                            requestedAdd++;
                        }
                    }
                }

                synchronized (pendingAds) {
                    requestedAdd -= pendingAds.size();
                }

                requestedAdd++;

                if (requestedAdd > 0) {
                    requestAds(requestedAdd);
                }
            }
        }
    }

    /**
     * True while an ad is queued or the 11-ad cap still leaves room for more requests.
     */
    public boolean hasAdsAvailable() {
        synchronized (pendingAds) {
            // at most 11 ads are requested in total
            return pendingAds.size() > 0 || (11 - requestedCount) > 0;
        }
    }

    public void setAdapter(RowAdapter adapter) {
        this.adapter = adapter;
    }

    public void requestAds(int howMany) {
        // Before initialization the count is only stored and no load starts.
        if (!initialized.get()) {
            pendingRequests.addAndGet(howMany);

            return;
        }

        // Clips the count to the room left under the cap. Example: with requestedCount 9, howMany
        // 4 becomes 2.
        if (howMany + requestedCount > 11) {
            howMany = 11 - requestedCount;
        }

        // A zero or negative count, including when the cap is already reached, returns without
        // loading.
        if (howMany <= 0) return;

        Log.w("yyy", "howMany " + howMany);

        requestedCount += howMany;

        remainingLoads.addAndGet(howMany);

        // Starts a load only if none is running; otherwise the load-done callbacks pick up the
        // rest.
        loadNextAd();
    }

    public final void loadNextAd() {
        // Sends one ad request per call. The compare-and-set loop takes one unit from
        // remainingLoads so concurrent callers never take the same unit, and returns if another
        // caller emptied it first.
        if (adLoader != null && !adLoader.isLoading() && remainingLoads.get() > 0) {
            for (; ; ) {
                int prev = remainingLoads.get();

                if (prev <= 0) {
                    return;
                }

                if (remainingLoads.compareAndSet(prev, prev - 1)) {
                    break;
                }
            }

            AdRequest.Builder builder = new AdRequest.Builder();

            // Non-personalized requests pass the npa extra to the AdMob adapter.
            if (!personalized) {
                Bundle extras = new Bundle();
                extras.putString("npa", "1");
                builder.addNetworkExtrasBundle(AdMobAdapter.class, extras);
            }

            adLoader.loadAd(builder.build());
        }
    }

    /**
     * Destroys all loaded ads, drops the queued ones and empties the holders.
     */
    public void releaseAds() {
        pendingAds.clear();

        // Resetting the count lets the next cycle request up to 11 ads again.
        requestedCount = 0;

        // Removing from the front until the list is empty destroys each loaded ad once.
        while (loadedAds.size() > 0) {
            NativeAd ad = loadedAds.remove(0);
            ad.destroy();
        }

        List<ForecastRow> items = adapter.getItems();
        // The forecast list may not be built yet when the screen pauses.
        for (int i = 0; items != null && i < items.size(); i++) {
            ForecastRow item = items.get(i);

            if (item instanceof ValueHolder) {
                ValueHolder valueHolder = (ValueHolder) item;

                // An emptied holder counts as a free slot again for fillPlaceholders and newly
                // loaded ads.
                valueHolder.setValue(null);
            }
        }
    }

    /**
     * Performs the same steps as releaseAds: the queue is emptied, the count reset, loaded ads
     * destroyed and every holder cleared.
     */
    public void clearAds() {
        pendingAds.clear();

        requestedCount = 0;

        while (loadedAds.size() > 0) {
            NativeAd ad = loadedAds.remove(0);
            ad.destroy();
        }

        List<ForecastRow> items = adapter.getItems();
        // The forecast list may not be built yet when the screen pauses.
        for (int i = 0; items != null && i < items.size(); i++) {
            ForecastRow item = items.get(i);

            if (item instanceof ValueHolder) {
                ValueHolder valueHolder = (ValueHolder) item;

                valueHolder.setValue(null);
            }
        }
    }

    /**
     * Requests two more ads, subject to the same 11-ad cap.
     */
    public void requestTwoAds() {
        requestAds(2);
    }

    /**
     * Returns the oldest queued ad and requests one replacement, or returns null and requests two
     * when nothing is queued.
     */
    public Object pollAd() {
        synchronized (pendingAds) {
            if (pendingAds.size() > 0) {
                requestAds(1);

                return pendingAds.remove(0);
            }
        }

        requestAds(2);

        return null;
    }
}
