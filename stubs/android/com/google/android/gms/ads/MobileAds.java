// Stand-in for the Google Mobile Ads SDK (its ad service cannot be reached here): loads answer "no fill"
// unless a test's own call has made an ad available.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class MobileAds {
    static boolean initialized;
    static boolean appMuted;
    static float appVolume = 1f;

    private MobileAds() {
    }

    /**
     * Called with no argument here; the SDK's listener receives an InitializationStatus.
     */
    public interface OnInitializationCompleteListener {
        void onInitializationComplete();
    }

    /** Initialises once; the listener is called on the main thread. */
    public static void initialize(Context context, OnInitializationCompleteListener listener) {
        initialized = true;
        if (listener != null) {
            new Handler(Looper.getMainLooper()).post(listener::onInitializationComplete);
        }
    }

    public static void setAppMuted(boolean muted) {
        appMuted = muted;
    }

    public static void setAppVolume(float volume) {
        appVolume = volume;
    }

    public static boolean isAppMuted() {
        return appMuted;
    }
}
