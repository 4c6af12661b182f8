/*
 * Returns a new AdFilters.Builder from the Android ad services API on each call.
 */
package unnamed;

import android.adservices.common.AdFilters;

public final class AdFiltersBuilders {

  public static AdFilters.Builder newBuilder() {
    return new AdFilters.Builder();
  }
}
