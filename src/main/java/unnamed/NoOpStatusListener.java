/*
 * Gives ResourceLoader.LoadListener an empty onProgress, so subclasses need not handle progress.
 */
package unnamed;

public abstract class NoOpStatusListener implements ResourceLoader.LoadListener {

    @Override
    public void onProgress(CacheOptions cacheOptions, int percent) {
        // No operation - intentionally empty
    }

}
