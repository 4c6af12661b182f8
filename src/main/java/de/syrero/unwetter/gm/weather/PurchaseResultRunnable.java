/*
 * Runs after a purchase request for the SKU held by its PurchaseRunnable. Ad-removal and
 * full-version SKUs turn ads off on the Weather screen, and full-version SKUs also drop the stored
 * "reviewRequests" entry. Every SKU then gets a short toast made from its description and a fixed
 * string.
 */
package de.syrero.unwetter.gm.weather;

import android.content.SharedPreferences;
import android.widget.Toast;

import unnamed.LocationUtils;

public class PurchaseResultRunnable implements Runnable
{
	public final PurchaseRunnable purchaseRunnable;

	public PurchaseResultRunnable(PurchaseRunnable purchaseRunnable)
	{
		this.purchaseRunnable = purchaseRunnable;
	}

	@Override
	public void run()
	{
		// An SKU not listed here matches no case, so it changes nothing and only gets the toast.
		switch (purchaseRunnable.sku)
		{
		case "remove_ads":
		case "sub_remove_ads_yearly_23":
			purchaseRunnable.shopListener.weather.bought();
			break;

		case "full_playpass":
		case "full":
		case "sub_full_weekly_26":
		case "sub_full_monthly_23":
		case "subscription_full":
		case "sub_full_yearly_23":

			purchaseRunnable.shopListener.weather.bought();

			// Only the full-version SKUs clear this key; the two ad-removal SKUs leave it in
			// place.
			SharedPreferences.Editor editor = LocationUtils.getPreferences(purchaseRunnable.shopListener.weather, null).edit();
			editor.remove("reviewRequests");
			editor.apply();
			break;
		}

		Toast.makeText(purchaseRunnable.shopListener.weather,
				purchaseRunnable.shopListener.weather.iapHelper.getSkuDescriptionString(purchaseRunnable.sku, false) + " - " +
				purchaseRunnable.shopListener.weather.getString(2131886254),
				Toast.LENGTH_SHORT).show();
	}
}
