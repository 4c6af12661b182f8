/*
 * Casts an object to OnBackInvokedCallback, throwing ClassCastException when it is another type.
 */
package unnamed;

import android.window.OnBackInvokedCallback;

public final class BackCallbackCompat {

    public static OnBackInvokedCallback toBackCallback(Object object) {
        return (OnBackInvokedCallback) object;
    }
}
