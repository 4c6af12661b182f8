package unnamed;

import android.content.Context;

/**
 * The type value passed to load results is reported back unchanged to the callback.
 */
public interface ResourceLoader {
	interface LoadListener {
		void onLoaded(CacheOptions o, int type);

		void onFailed(CacheOptions o, int type, String result);

		void onProgress(CacheOptions o, int count);
	}

	void load(Context c, CacheOptions o, LoadListener callback);
}
