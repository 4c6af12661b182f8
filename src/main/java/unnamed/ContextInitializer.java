/*
 * Loads resources through ResourceLoading with the given options and callback, then records
 * completion with LoadTracker.markLoaded once that load call returns.
 */
package unnamed;

import android.content.Context;

public class ContextInitializer implements ResourceLoader {

    @Override
    public void load(Context context, CacheOptions options, ResourceLoader.LoadListener callback) {
        ResourceLoading.load(context, options, callback);

        LoadTracker.markLoaded();

    }

}
