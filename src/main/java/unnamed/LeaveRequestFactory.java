/*
 * Returns a new, empty LeaveCustomAudienceRequest.Builder from the ad services custom audience
 * API.
 */
package unnamed;

import android.adservices.customaudience.LeaveCustomAudienceRequest;

public final class LeaveRequestFactory {
    public static LeaveCustomAudienceRequest.Builder newBuilder() {
        return new LeaveCustomAudienceRequest.Builder();
    }
}
