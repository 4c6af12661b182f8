/*
 * Decides access to a paid product in two layers: isBought reads the boolean flags "iap_<sku>"
 * from the preferences LocationUtils returns, taking either the product's own flag or any flag of
 * FULL_SKUS, and isPurchased adds the temporary full version that ReminderPrefs tracks under
 * "full".
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Answers whether a paid feature is open: its own purchase flag "iap_<sku>" (written by
 * BillingHelper), a full-version purchase, or the temporary full version a rewarded ad grants
 * (ReminderPrefs "full") while it runs.
 */
public class FeatureGate {
    /**
     * Any one of these bought opens every product; adding a SKU here makes it count as a full
     * version.
     */
    public static final String[] FULL_SKUS = {"full", "full_playpass", "subscription_full", "sub_full_yearly_23", "sub_full_monthly_23", "sub_full_weekly_26"};

    public static boolean isPurchased(Context context, String sku) {
        // A bought flag answers at once, without looking at the timed grant.
        if (isBought(context, sku)) {
            return true;
        }
        // Started and not yet past its end: isWithinGrace checks the start, isReminderDue the end.
        ReminderPrefs temporary = ReminderPrefs.getInstance(context, "full");
        return temporary.isWithinGrace() && !temporary.isReminderDue();
    }

    /** Whether the purchase flags show the product, or a full version, as bought; the temporary full version does not count. */
    public static boolean isBought(Context context, String sku) {
        SharedPreferences prefs = LocationUtils.getPreferences(context, null);
        if (prefs.getBoolean("iap_" + sku, false)) {
            return true;
        }
        // Checked only after the product's own flag; a flag never written reads as false.
        for (String full : FULL_SKUS) {
            if (prefs.getBoolean("iap_" + full, false)) {
                return true;
            }
        }
        return false;
    }
}
