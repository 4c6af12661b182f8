/*
 * Product ids for the billing code and the default values of per-location settings. ALL_SKUS
 * repeats MANAGED_SKUS and then SUBSCRIPTION_SKUS in the same order and is not built from them, so
 * a new id has to go into both lists.
 */
package unnamed;

/**
 * Shared constants: the shop's products and the settings' defaults.
 */
public interface AppConstants {
    String[] MANAGED_SKUS = {"full", "full_playpass", "remove_ads", "locations", "more_sounds"};
    String[] SUBSCRIPTION_SKUS = {"subscription_full", "sub_full_yearly_23", "sub_full_monthly_23", "sub_full_weekly_26", "sub_remove_ads_yearly_23"};
    String[] ALL_SKUS = {"full", "full_playpass", "remove_ads", "locations", "more_sounds", "subscription_full", "sub_full_yearly_23", "sub_full_monthly_23", "sub_full_weekly_26", "sub_remove_ads_yearly_23"};
    String[] BASE_SKUS = {"full", "remove_ads", "locations", "more_sounds"};
    /**
     * Empty, so no product is consumed after purchase.
     */
    String[] CONSUMABLE_SKUS = {};
    String[] PROMO_SKUS = {"full_playpass"};

    /** Default of the per-location "notification_setting": "1", a notification with alarm. */
    String DEFAULT_NOTIFICATION_SETTING = "1";

    /** Default of the per-location vibration setting: "1", the first pattern. */
    String DEFAULT_VIBRATION_SETTING = "1";
}
