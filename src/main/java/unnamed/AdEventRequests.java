/*
 * Wraps the platform ReportEventRequest.Builder constructor, passing the selection id, event key,
 * event data and destination flags straight through.
 */
package unnamed;

import android.adservices.adselection.ReportEventRequest;

public final class AdEventRequests {
    public static ReportEventRequest.Builder newReportEventBuilder(
            long adSelectionId,
            String eventKey,
            String eventData,
            int reportingDestinations) {
        return new ReportEventRequest.Builder(adSelectionId, eventKey, eventData, reportingDestinations);
    }
}
