// Stand-in for the Google Mobile Ads SDK's MediaContent (the SDK is not served here): the media of
// a native ad, as NativeAdViewHolder reads it.
package com.google.android.gms.ads;

public interface MediaContent {
    boolean hasVideoContent();

    float getAspectRatio();
}
