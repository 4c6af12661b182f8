/*
 * Returns a new, empty PersistAdSelectionResultRequest.Builder from the ad services ad selection
 * API.
 */
package unnamed;

import android.adservices.adselection.PersistAdSelectionResultRequest;

public final class PersistResultFactory {
    public static PersistAdSelectionResultRequest.Builder newBuilder() {
        return new PersistAdSelectionResultRequest.Builder();
    }
}
