// Stand-in for Google's UMP consent SDK (its consent service is not served here): the consent
// information answers "not required" and there is no consent or privacy-options form.
package com.google.android.ump;

public class FormError {
    private final int errorCode;
    private final String message;

    public FormError(int errorCode, String message) {
        this.errorCode = errorCode;
        this.message = message;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getMessage() {
        return message;
    }
}
