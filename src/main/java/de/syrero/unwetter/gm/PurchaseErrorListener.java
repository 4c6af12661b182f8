/*
 * Error listener for a purchase attempt, holding its PurchaseRunnable; it ignores every error.
 */
package de.syrero.unwetter.gm;

import unnamed.BillingHelper;

public class PurchaseErrorListener implements BillingHelper.ErrorListener {

    public final PurchaseRunnable runnable;

    public PurchaseErrorListener(PurchaseRunnable runnable) {
        this.runnable = runnable;
    }

    @Override
    public void onError(String message) {
    }
}
