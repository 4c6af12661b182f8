/*
 * Wraps an ad selection id and its AdSelectionConfig into a ReportImpressionRequest for the
 * Android ad selection API, with no checks on either argument.
 */
package unnamed;

import android.adservices.adselection.AdSelectionConfig;
import android.adservices.adselection.ReportImpressionRequest;

public final class ImpressionRequests {
    public static ReportImpressionRequest createImpressionRequest(long adSelectionId, AdSelectionConfig adSelectionConfig) {
        return new ReportImpressionRequest(adSelectionId, adSelectionConfig);
    }
}
