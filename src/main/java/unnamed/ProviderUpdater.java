/*
 * Stores the current time in milliseconds under "providers" in the main preferences after a
 * successful update; a failed update writes nothing.
 */
package unnamed;

import android.content.Context;

/** Notes when the warning providers were last brought up to date (main pref "providers"). */
public final class ProviderUpdater {

    public static void update(Context context, boolean success, int attempt) {
        if (success) {
            LocationUtils.getPreferences(context, null).edit().putLong("providers", System.currentTimeMillis()).apply();
        }
    }
}
