/*
 * Loads one rewarded ad through the Google Mobile Ads SDK and shows it on request, deferring each
 * step until the SDK or the ad is ready. When a readiness callback is given, loading waits for
 * AdsManager.initialize to report success, and an earlier loadAd call is replayed then through
 * loadPending. showWhenLoaded shows the held ad or sets showPending, which the load callbacks
 * honour under the shared lock.
 */
package unnamed;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.google.android.material.snackbar.Snackbar;

import java.util.concurrent.atomic.AtomicBoolean;

import de.syrero.unwetter.gm.R;

public class RewardedAdController {
    public Activity activity;
    public RewardedAd rewardedAd;
    public String adUnitId;
    public View anchorView;
    public RewardCallback listener;
    /**
     * Starts false. It is set from the initialization result, or to true at once when no callback
     * is given.
     */
    public AtomicBoolean mobileAdsReady = new AtomicBoolean(false);
    /**
     * It is cleared with getAndSet, so one success callback replays the deferred load once.
     */
    public AtomicBoolean loadPending = new AtomicBoolean(false);
    /**
     * Java monitors are reentrant, so showAd can take this lock while a caller already holds it.
     */
    public Object lock = new Object();
    /**
     * showAd always clears this, whether or not an ad was shown.
     */
    public boolean showPending = false;

    public RewardedAdController(Activity activity, String adUnitId, View anchorView, RewardCallback listener, final NativeAdLoader.AdReadyCallback callback) {
        this.activity = activity;
        this.adUnitId = adUnitId;
        this.anchorView = anchorView;
        this.listener = listener;

        if (callback != null) {
            AdsManager.initialize(activity, new AdsManager.AdsListener() {
                @Override
                public void onInitialized(boolean success) {
                    mobileAdsReady.set(success);
                    if (success) {
                        callback.onReady(activity);
                        // If initialization fails, the flag stays set and later loadAd calls keep
                        // deferring.
                        if (loadPending.getAndSet(false)) {
                            loadAd();
                        }
                    }
                }
            });
        } else {
            mobileAdsReady.set(true);
        }
    }

    public void loadAd() {
        // Only one ad is held at a time. The dismiss and show-failure callbacks null it so a later
        // call can load again.
        if (rewardedAd != null) return;
        if (!mobileAdsReady.get()) {
            loadPending.set(true);
            return;
        }
        // Every callback that ends an ad, and every failed load, mutes the app again.
        MobileAds.setAppMuted(false);
        MobileAds.setAppVolume(0.5f);
        AdRequest adRequest = new AdRequest.Builder().build();

        RewardedAd.load(activity, adUnitId, adRequest, new RewardedAdLoadCallback() {
            @Override
            public void onAdLoaded(@NonNull RewardedAd ad) {
                synchronized (lock) {
                    rewardedAd = ad;
                    rewardedAd.setFullScreenContentCallback(new FullScreenContentCallback() {

                        @Override
                        public void onAdDismissedFullScreenContent() {
                            // temporary_full is granted only when ReminderPrefs for the full key
                            // reports isWithinGrace at dismissal time.
                            if (ReminderPrefs.getInstance(activity, "full").isWithinGrace()) {
                                listener.onRewardGranted("temporary_full");
                            }
                            MobileAds.setAppMuted(true);
                            rewardedAd = null;
                        }

                        @Override
                        public void onAdFailedToShowFullScreenContent(AdError adError) {
                            MobileAds.setAppMuted(true);
                            rewardedAd = null;
                        }

                        @Override
                        public void onAdShowedFullScreenContent() {
                        }
                    });
                    if (showPending) {
                        showAd();
                    }
                }

            }

            @Override
            public void onAdFailedToLoad(@NonNull LoadAdError adError) {
                Log.w("ExampleCore", adError.getMessage());
                synchronized (lock) {
                    // After a failed load, showAd finds no ad, shows the not-available message and
                    // clears showPending.
                    if (showPending) {
                        showAd();
                    }
                }
                MobileAds.setAppMuted(true);
            }
        });
    }

    /**
     * Starts no load itself. With no ad held, it only records the request for the next load
     * callback.
     */
    public void showWhenLoaded() {
        synchronized (lock) {
            if (rewardedAd != null) {
                showAd();
            } else {
                showPending = true;
            }
        }
    }

    public void showAd() {
        synchronized (lock) {
            RewardedAd ad = rewardedAd;
            if (ad != null) {
                ad.show(activity, new OnUserEarnedRewardListener() {
                    @Override
                    public void onUserEarnedReward(@NonNull RewardItem item) {
                        item.getAmount();
                        item.getType();
                        // 7 × 24 × 60 × 60 × 1000 = 604,800,000 ms, computed in long arithmetic
                        // through 7L.
                        long oneWeekMillis = 7L * 24 * 60 * 60 * 1000;
                        ReminderPrefs.getInstance(activity, "full")
                                .scheduleReminders(oneWeekMillis);
                    }
                });
            } else {
                // A short Toast stands in for the long Snackbar when there is no anchor, and both
                // show the same string.
                if (anchorView != null) {
                    Snackbar.make(anchorView, activity.getString(R.string.main_notAvailable_temporary), Snackbar.LENGTH_LONG).show();
                } else {
                    Toast.makeText(activity, activity.getString(R.string.main_notAvailable_temporary), Toast.LENGTH_SHORT).show();
                }
            }
            showPending = false;
        }
    }

    public interface RewardCallback {
        void onRewardGranted(String type);
    }
}
