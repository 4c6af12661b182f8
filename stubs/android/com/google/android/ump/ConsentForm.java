// Stand-in for Google's UMP consent SDK (its consent service is not served here): the consent
// information answers "not required" and there is no consent or privacy-options form.
package com.google.android.ump;

public interface ConsentForm {
    interface OnConsentFormDismissedListener {
        void onConsentFormDismissed(FormError formError);
    }
}
