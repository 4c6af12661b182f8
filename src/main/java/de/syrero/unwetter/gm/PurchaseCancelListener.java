/*
 * Error listener for the billing connection, holding its PurchaseCallback; it ignores every error.
 */
package de.syrero.unwetter.gm;

import unnamed.BillingHelper;

public class PurchaseCancelListener implements BillingHelper.ErrorListener {

    public final PurchaseCallback callback;

    public PurchaseCancelListener(PurchaseCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onError(String message) {
    }
}
