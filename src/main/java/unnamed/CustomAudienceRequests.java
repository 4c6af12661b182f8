/*
 * Returns a fresh JoinCustomAudienceRequest.Builder from the platform ad services API on each
 * call.
 */
package unnamed;

import android.adservices.customaudience.JoinCustomAudienceRequest;

public final class CustomAudienceRequests {
    public static JoinCustomAudienceRequest.Builder newBuilder() {
        return new JoinCustomAudienceRequest.Builder();
    }
}
