/*
 * Supplies the billing helper with this app's product id lists from AppConstants and turns product
 * ids into display text and icons. Text comes from building an R.string field name out of a prefix
 * and the id, then reading that field by reflection. Icons come from getSkuIconRes, which matches
 * ids to drawables and falls back to a shopping cart. Some subscription ids are first rewritten to
 * other ids so they share those resources. ownsAllManagedSkus asks FeatureGate about the managed
 * ids, skipping the full-access ones.
 */
package unnamed;

import android.app.Activity;
import android.graphics.drawable.Drawable;

import de.syrero.unwetter.gm.R;

public class PurchaseOptions extends BillingHelper implements AppConstants {
    public PurchaseOptions(Activity activity) {
        super(activity, LocationUtils.getPreferences(activity, null));
    }

    @Override
    public String[] getAllSkus() {
        return AppConstants.ALL_SKUS;
    }

    @Override
    public String[] getBaseSkus() {
        return AppConstants.BASE_SKUS;
    }

    @Override
    public CharSequence getSkuDescription(String str, boolean description) {
        // The weekly rewrite applies only when description is true. Examples:
        // ("sub_full_weekly_26", true) gives "skuDescription_sub_full_monthly_23";
        // ("sub_full_weekly_26", false) gives "sku_sub_full_weekly_26"; ("sub_full_yearly_23",
        // false) gives "sku_subscription_full". str must be non-null.
        if (description && str.equals("sub_full_weekly_26")) {
            str = "sub_full_monthly_23";
        } else if (str.equals("sub_full_yearly_23")) {
            str = "subscription_full";
        } else if (str.equals("sub_remove_ads_yearly_23")) {
            str = "remove_ads";
        }
        String concat = (description ? "skuDescription_" : "sku_").concat(str);
        try {
            // The resource id is read from the R.string field with exactly that name. getInt(null)
            // works because those fields are static.
            return context.getText(R.string.class.getField(concat).getInt(null));
        } catch (Exception unused) {
            return null;
        }
    }

    @Override
    public Drawable getSkuIcon(String str) {
        // str must be non-null here, unlike in getSkuIconRes. Both yearly ids are also matched
        // there, so the rewrite leaves the chosen icon unchanged.
        if (str.equals("sub_full_yearly_23")) {
            str = "subscription_full";
        } else if (str.equals("sub_remove_ads_yearly_23")) {
            str = "remove_ads";
        }
        return NotificationHelper.getColoredDrawable(context, getSkuIconRes(str));
    }

    public int getSkuIconRes(String str) {
        if (str != null) {
            // Ids are compared one by one. A null or unrecognized id falls through to the
            // shopping-cart drawable at the end.
            if (str.equals("full") || str.equals("sub_full_weekly_26") || str.equals("sub_full_monthly_23") || str.equals("full_playpass")) {
                return R.drawable.ic_all_inclusive_black_24dp;
            }
            if (str.equals("remove_ads") || str.equals("sub_remove_ads_yearly_23")) {
                return R.drawable.ic_content_cut_black_24dp;
            }
            if (str.equals("locations")) {
                return R.drawable.add_location_white24;
            }
            if (str.equals("more_sounds")) {
                return R.drawable.ic_notifications_active_black_24dp;
            }
            if (str.equals("temporary_full")) {
                return R.drawable.ic_card_giftcard_black_24dp;
            }
            if (str.equals("subscription_full") || str.equals("sub_full_yearly_23")) {
                return R.drawable.baseline_star_black_24;
            }
        }
        return R.drawable.shopping_cart_24px;
    }

    @Override
    public String getLicenseKey() {
        return "YOUR_LICENSE_KEY";
    }

    @Override
    public String[] getConsumableSkus() {
        return AppConstants.CONSUMABLE_SKUS;
    }

    @Override
    public String[] getPromoSkus() {
        return AppConstants.PROMO_SKUS;
    }

    @Override
    public Drawable getSkuIconTinted(String str, int tint) {
        if (str.equals("sub_full_yearly_23")) {
            str = "subscription_full";
        } else if (str.equals("sub_remove_ads_yearly_23")) {
            str = "remove_ads";
        }
        // Unlike getSkuIcon, this loads the plain drawable and tints it with the given color
        // rather than going through NotificationHelper.
        return DrawableUtils.tint(context.getDrawable(getSkuIconRes(str)), tint);
    }

    public String[] getManagedSkus() {
        return AppConstants.MANAGED_SKUS;
    }

    @Override
    public String getSkuDescriptionString(String str, boolean description) {
        // Null when no string resource matches the id's built name.
        CharSequence skuDescription = getSkuDescription(str, description);
        if (skuDescription != null) {
            return skuDescription.toString();
        }
        return null;
    }

    @Override
    public Drawable getDefaultIcon() {
        return NotificationHelper.getColoredDrawable(context, R.drawable.shopping_cart_24px);
    }

    @Override
    public String[] getSubscriptionSkus() {
        return AppConstants.SUBSCRIPTION_SKUS;
    }

    /**
     * True when every managed id is either one of the six full-access ids, which are skipped, or
     * reported purchased by FeatureGate. An empty managed list gives true.
     */
    public boolean ownsAllManagedSkus() {
        for (String str : getManagedSkus()) {
            // The first managed id that is not full-access and not purchased ends the loop with
            // false. FeatureGate is not asked about the remaining ids.
            if (!str.equals("full") && !str.equals("full_playpass") && !str.equals("subscription_full") && !str.equals("sub_full_yearly_23") && !str.equals("sub_full_weekly_26") && !str.equals("sub_full_monthly_23") && !FeatureGate.isPurchased(context, str)) {
                return false;
            }
        }
        return true;
    }
}
