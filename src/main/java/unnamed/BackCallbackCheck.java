/*
 * Reports whether an object is an OnBackInvokedCallback; null gives false.
 */
package unnamed;

import android.window.OnBackInvokedCallback;

public final class BackCallbackCheck {

    public static boolean isBackCallback(Object object) {
        return object instanceof OnBackInvokedCallback;
    }
}
