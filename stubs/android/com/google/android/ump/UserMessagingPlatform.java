// Stand-in for Google's UMP consent SDK (its consent service is not served here): the consent
// information answers "not required" and there is no consent or privacy-options form.
// The status is UNKNOWN until an update has been requested; the update answers NOT_REQUIRED on the
// main thread, as the real service answers later.
package com.google.android.ump;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class UserMessagingPlatform {
    private static Info info;

    private UserMessagingPlatform() {
    }

    public static synchronized ConsentInformation getConsentInformation(Context context) {
        if (info == null) info = new Info();
        return info;
    }

    /** No form is served, so the listener hears at once (on the main thread) that none was shown. */
    public static void loadAndShowConsentFormIfRequired(Activity activity, ConsentForm.OnConsentFormDismissedListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> listener.onConsentFormDismissed(null));
    }

    public static void showPrivacyOptionsForm(Activity activity, ConsentForm.OnConsentFormDismissedListener listener) {
        new Handler(Looper.getMainLooper()).post(() ->
                listener.onConsentFormDismissed(new FormError(1, "Privacy options form is not required.")));
    }

    static final class Info implements ConsentInformation {
        private volatile PrivacyOptionsRequirementStatus status = PrivacyOptionsRequirementStatus.UNKNOWN;

        @Override
        public void requestConsentInfoUpdate(Activity activity, ConsentRequestParameters params,
                OnConsentInfoUpdateSuccessListener onSuccess, OnConsentInfoUpdateFailureListener onFailure) {
            // Ignores activity and params and never calls onFailure; the SDK asks its service and
            // may fail.
            new Handler(Looper.getMainLooper()).post(() -> {
                status = PrivacyOptionsRequirementStatus.NOT_REQUIRED;
                onSuccess.onConsentInfoUpdateSuccess();
            });
        }

        @Override
        public PrivacyOptionsRequirementStatus getPrivacyOptionsRequirementStatus() {
            return status;
        }

        @Override
        public boolean canRequestAds() {
            // Reads the privacy-options status; the SDK answers from the consent status (obtained
            // or not required).
            return status == PrivacyOptionsRequirementStatus.NOT_REQUIRED;
        }
    }
}
