package unnamed;

import android.adservices.adselection.GetAdSelectionDataRequest;

/**
 * Factory for builders of {@link GetAdSelectionDataRequest}.
 */
public final class AdSelectionRequestFactory {

    /**
     * Creates a builder for the request object of getAdSelectionData.
     *
     * @return An {@link GetAdSelectionDataRequest.Builder} instance.
     */
    public static GetAdSelectionDataRequest.Builder newAdSelectionDataRequestBuilder() {
        // Each call returns a new builder, so callers share no state.
        return new GetAdSelectionDataRequest.Builder();
    }
}
