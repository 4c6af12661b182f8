/*
 * Handles choices from the shop dialog. The "temporary_full" option shows a rewarded ad instead of
 * buying, and any other SKU starts a connect-then-purchase chain.
 */
package de.syrero.unwetter.gm.weather;

import unnamed.MoreSoundsCallback;

public class ShopListener implements MoreSoundsCallback
{
	public final Weather weather;

	public ShopListener(Weather weather)
	{
		this.weather = weather;
	}

	@Override
	public void cancel()
	{

	}

	@Override
	public void onSelected(String sku)
	{
		if (sku.equals("temporary_full"))
		{
			weather.getRewardedAdHelper().showWhenLoaded();
			return;
		}

		// Without a helper the choice is dropped without any message.
		if (weather.iapHelper == null)
			return;

		weather.iapHelper.startConnection(new PurchaseRunnable(this, sku), null);
	}
}
