/*
 * Returns a new, empty FrequencyCapFilters.Builder from the ad services API.
 */
package unnamed;

import android.adservices.common.FrequencyCapFilters;

public final class FrequencyCapFactory {
    public static FrequencyCapFilters.Builder newFrequencyCapBuilder() {
        return new FrequencyCapFilters.Builder();
    }
}
