/*
 * Returns a new, empty Android ResourcesLoader on each call.
 */
package unnamed;

import android.content.res.loader.ResourcesLoader;

public final class ResourcesLoaderFactory {
  public static ResourcesLoader createResourcesLoader() {
    return new ResourcesLoader();
  }
}
