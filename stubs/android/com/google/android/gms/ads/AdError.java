// Stand-in for the Google Mobile Ads SDK (its ad service cannot be reached here): loads answer "no fill"
// unless a test's own call has made an ad available.
package com.google.android.gms.ads;

public class AdError {
    private final int code;
    private final String message;

    public AdError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
