package unnamed;

import android.media.RouteDiscoveryPreference;

import java.util.List;

/**
 * A factory class for creating instances of {@link RouteDiscoveryPreference.Builder}.
 */
public final class RouteDiscoveryBuilderFactory {

  /** Creates a new instance. */
  public static RouteDiscoveryPreference.Builder createBuilder(
      List<String> routeCategories, boolean activeScan) {
    return new RouteDiscoveryPreference.Builder(routeCategories, activeScan);
  }
}
