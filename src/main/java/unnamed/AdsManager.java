/*
 * Asks the User Messaging Platform for the current consent status and tells the listener whether
 * ads may be requested. initialize builds its request from getConsentRequestParameters. The
 * success and the error callback give the same canRequestAds answer, so the listener hears one
 * result whether or not the update failed.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;

import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.UserMessagingPlatform;

/**
 * Gathers the ads consent before any ad is requested. The listener hears on the main thread
 * whether ads may be requested.
 */
public class AdsManager {
    public interface AdsListener {
        void onInitialized(boolean success);
    }

    /**
     * The context is not read, and users are never tagged as under the age of consent.
     */
    public static ConsentRequestParameters getConsentRequestParameters(Context context) {
        return new ConsentRequestParameters.Builder()
                .setTagForUnderAgeOfConsent(false)
                .build();
    }

    public static void initialize(Activity activity, AdsListener listener) {
        ConsentInformation consentInformation = UserMessagingPlatform.getConsentInformation(activity);
        consentInformation.requestConsentInfoUpdate(
                activity,
                getConsentRequestParameters(activity),
                () -> listener.onInitialized(consentInformation.canRequestAds()),
                formError -> listener.onInitialized(consentInformation.canRequestAds()));
    }
}
