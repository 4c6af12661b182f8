// Stand-in for the Google Mobile Ads SDK's MediaView (the SDK is not served here): the frame a native
// ad's image or video is shown in.
package com.google.android.gms.ads.nativead;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class MediaView extends FrameLayout {
    public MediaView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
