/*
 * Returns a new, empty AdSelectionConfig.Builder on each call, for the caller to fill in.
 */
package unnamed;

import android.adservices.adselection.AdSelectionConfig;

public final class AdSelectionBuilderFactory {

    public static AdSelectionConfig.Builder createBuilder() {
        return new AdSelectionConfig.Builder();
    }
}
