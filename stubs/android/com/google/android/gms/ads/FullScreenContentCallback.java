// Stand-in for the Google Mobile Ads SDK (its ad service cannot be reached here): loads answer "no fill"
// unless a test's own call has made an ad available.
package com.google.android.gms.ads;

public abstract class FullScreenContentCallback {
    public void onAdDismissedFullScreenContent() {
    }

    public void onAdFailedToShowFullScreenContent(AdError adError) {
    }

    public void onAdShowedFullScreenContent() {
    }
}
