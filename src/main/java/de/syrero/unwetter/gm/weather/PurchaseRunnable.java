/*
 * Starts the store purchase of one SKU and hands back a PurchaseResultRunnable, which reads this
 * object's SKU and listener.
 */
package de.syrero.unwetter.gm.weather;

public class PurchaseRunnable implements Runnable
{
	public final ShopListener shopListener;
	public final String       sku;

	public PurchaseRunnable(ShopListener shopListener, String sku)
	{
		this.shopListener = shopListener;
		this.sku = sku;
	}

	@Override
	public void run()
	{
		// Does nothing if the helper is missing or already released when this runs.
		if (shopListener.weather.iapHelper == null || shopListener.weather.iapHelper.isReleased())
			return;

		shopListener.weather.iapHelper.purchase(sku, new PurchaseResultRunnable(this), null);
	}
}
