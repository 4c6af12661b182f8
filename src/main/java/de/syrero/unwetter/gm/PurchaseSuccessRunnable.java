/*
 * Applies a completed purchase. It changes the ad UI for ad-removal and full SKUs, shows an unlock
 * snackbar, and adds a location when the callback asked for that.
 */
package de.syrero.unwetter.gm;

public class PurchaseSuccessRunnable implements Runnable {

    public final PurchaseRunnable runnable;

    public PurchaseSuccessRunnable(PurchaseRunnable runnable) {
        this.runnable = runnable;
    }

    @Override
    public void run() {
        if (runnable.callback.activity.iapHelper != null) {
            // Every listed SKU changes the ads UI. The full group also removes the stored
            // "reviewRequests" entry. Other SKUs skip the switch but still get the snackbar.
            switch (runnable.sku) {
                case "remove_ads":
                case "sub_remove_ads_yearly_23":
                    runnable.callback.activity.alignForAdsUi(false, false);
                    break;
                case "sub_full_weekly_26":
                case "sub_full_monthly_23":
                case "sub_full_yearly_23":
                case "full":
                case "full_playpass":
                case "subscription_full":
                    runnable.callback.activity.alignForAdsUi(false, false);
                    // Both calls go through getGlobalEditor; remove and apply stay in this order.
                    UnwetterActivity.getGlobalEditor(runnable.callback.activity).remove("reviewRequests");
                    UnwetterActivity.getGlobalEditor(runnable.callback.activity).apply();

                    break;
            }

            runnable.callback.activity.showSnackBarUnlock(runnable.sku);

            if (runnable.callback.addLocationOnSuccess) {
                runnable.callback.activity.addLocation();
            }
        }
    }
}
