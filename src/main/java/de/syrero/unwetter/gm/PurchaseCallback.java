/*
 * Handles a choice from the purchase options. "temporary_full" shows a rewarded ad; any other
 * choice starts a billing purchase for that SKU through the activity's helper. The helper is
 * recreated if it is missing or released, and PurchaseRunnable runs once the connection is made.
 */
package de.syrero.unwetter.gm;

import unnamed.MoreSoundsCallback;
import unnamed.PurchaseOptions;

public class PurchaseCallback implements
        MoreSoundsCallback {

    public final UnwetterActivity activity;
    public final boolean addLocationOnSuccess;

    public PurchaseCallback(UnwetterActivity context, boolean addLoc) {
        activity = context;

        addLocationOnSuccess = addLoc;
    }

    @Override
    public void cancel() {
    }

    @Override
    public void onSelected(String str) {
        // The helper is shared through the activity field, so PurchaseRunnable later reads the
        // same instance.
        if (str.equals("temporary_full")) {
            activity.getRewardedAdHelper().showAd();
        } else {
            if (activity.iapHelper == null || activity.iapHelper.isReleased()) {
                activity.iapHelper = new PurchaseOptions(activity);
            }

            activity.iapHelper.startConnection(new PurchaseRunnable(this, str),
                    new PurchaseCancelListener(this));
        }
    }
}
