package de.syrero.android.core.util;

import android.content.Context;
import android.net.Uri;

/**
 * Addresses of the spoken alarm sound of a location, which a notification channel takes as its
 * sound.
 */
public final class TtsSoundProvider {
    public static Uri getSoundUri(Context context, String locationId) {
        return new Uri.Builder().scheme("content").authority(context.getPackageName() + ".tts").appendPath(locationId).build();
    }
}
