/*
 * Runs after the billing connection is made and starts the purchase of sku. On success it hands
 * over to PurchaseSuccessRunnable.
 */
package de.syrero.unwetter.gm;

public class PurchaseRunnable implements Runnable {

    public final PurchaseCallback callback;
    public final String sku;

    public PurchaseRunnable(PurchaseCallback callback, String sku) {
        this.callback = callback;
        this.sku = sku;
    }

    @Override
    public void run() {
        // Skips the purchase if the helper was cleared or released while connecting.
        if (callback.activity.iapHelper != null
                && !callback.activity.iapHelper.isReleased()) {
            callback.activity.iapHelper.purchase(sku,
                    new PurchaseSuccessRunnable(this),
                    new PurchaseErrorListener(this));
        }
    }
}
