// Stand-in for the Google Mobile Ads SDK (its ad service cannot be reached here): loads answer "no fill"
// unless a test's own call has made an ad available.
package com.google.android.gms.ads.nativead;

public class NativeAd {
    private final String headline;
    private boolean destroyed;

    public NativeAd(String headline) {
        this.headline = headline;
    }

    public interface OnNativeAdLoadedListener {
        void onNativeAdLoaded(NativeAd ad);
    }

    public String getHeadline() {
        return destroyed ? null : headline;
    }

    public void destroy() {
        destroyed = true;
    }

    public boolean isDestroyed() {
        return destroyed;
    }

    // Members the forecast list's ad rows read: an ad made by a test carries a headline only.

    public abstract static class Image {
        public abstract android.graphics.drawable.Drawable getDrawable();
    }

    public String getBody() {
        return null;
    }

    public String getAdvertiser() {
        return null;
    }

    public String getCallToAction() {
        return null;
    }

    public Image getIcon() {
        return null;
    }

    public Double getStarRating() {
        return null;
    }

    public com.google.android.gms.ads.MediaContent getMediaContent() {
        return null;
    }
}
