/*
 * Weather screen built on the core Weather activity. It supplies URLs, colours and drawables, and
 * mixes native ads into the forecast list unless an ad-removal SKU is owned or privacy consent is
 * missing. The ad loader is made in onCreate, cleared on pause, asked for ads on resume and
 * released on destroy. A cart menu item, added only while ads are on, opens the shop dialog.
 * Purchases and rewarded ads both end in bought(), which turns ads off for this screen.
 */
package de.syrero.unwetter.gm.weather;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.fragment.app.FragmentManager;

import de.syrero.android.core.widget.MainFragmentActivity;
import de.syrero.unwetter.gm.R;
import de.syrero.unwetter.gm.UnwetterActivity;
import de.syrero.unwetter.gm.util.TemporaryLicensingReminderJob;

import unnamed.RowAdapter;
import unnamed.DrawableUtils;
import unnamed.FeatureGate;
import unnamed.ForecastAdapter;
import unnamed.MoreSoundsDialog;
import unnamed.NativeAdLoader;
import unnamed.PrivacyConsentFragment;
import unnamed.PurchaseOptions;
import unnamed.RewardedAdController;

public class Weather extends de.syrero.android.core.weather.Weather
{
	public static final String	WEATHER_URL_CURRENT		 = "https://www.weather.example/WeatherQuery/current";
	public static final String	WEATHER_URL_FORECAST	 = "https://www.weather.example/WeatherQuery/forecast";
	public static final String	WEATHER_ORIGIN			 = "https://www.weather.example";
	/**
	 * Id of the cart item; onOptionsItemSelected matches on it.
	 */
	private static final int	MENU_ID_BUY				 = 14;

	/**
	 * Set in onCreate from purchase state and consent; after that, only bought() changes it, and
	 * only to false.
	 */
	boolean						nativeAds				 = false;

	MoreSoundsDialog			shopDialog;
	/**
	 * Made by buy() and made again once released; ShopListener and PurchaseRunnable read this
	 * field directly.
	 */
	PurchaseOptions				iapHelper;
	/**
	 * Built on first use by getRewardedAdHelper(), so read it through that getter.
	 */
	RewardedAdController		rewardedAdHelper;

	/**
	 * Non-null only while nativeAds is true; onCreate and bought() keep the two in step.
	 */
	NativeAdLoader				adLoader				 = null;

	MenuItem					buyMI					 = null;

	/**
	 * Turns ads off for the rest of this screen, and drops the loader so onResume asks for no more.
	 * buyMI is null when the menu was built with ads off or not built yet.
	 */
	public void bought()
	{
		nativeAds = false;
		if (adLoader != null)
			adLoader.releaseAds();
		adLoader = null;
		((ForecastAdapter) forecastsAdapter).setNativeAds(nativeAds, adLoader);

		if (buyMI != null)
			buyMI.setVisible(false);
	}

	public void buy()
	{
		FragmentManager fm = getSupportFragmentManager();
		// Starts loading the rewarded ad now, so it may be ready if the dialog's "temporary_full"
		// option asks to show it.
		getRewardedAdHelper().loadAd();

		if (iapHelper == null || iapHelper.isReleased())
			iapHelper = new PurchaseOptions(this);

		// Dismissing the old dialog first keeps at most one open when buy() runs twice.
		if (shopDialog != null)
			shopDialog.dismiss();
		shopDialog = new MoreSoundsDialog();
		shopDialog.setup(iapHelper, false, true, new ShopListener(this), true, getResources().getColor(R.color.accent));
		shopDialog.show(fm, "shopDialog");
	}

	@Override
	public RowAdapter createItemAdapter(Context context, long refreshInterval)
	{
		return new ForecastAdapter(context, refreshInterval, callback, density, color, colorDark, accent, getResources().getColor(R.color.weather_color_forecast),
				primaryDark, drawableExpandMore, drawableExpandLess, false);
	}

	@Override
	public String getDefaultTheme()
	{
		return "2";
	}

	public RewardedAdController getRewardedAdHelper()
	{
		// The reward callback unlocks ad-free use just like a purchase, then schedules
		// TemporaryLicensingReminderJob.
		if (rewardedAdHelper == null)
			rewardedAdHelper = new RewardedAdController(this, "YOUR_REWARDED_AD_UNIT_ID", null, new RewardedAdController.RewardCallback()
			{
				@Override
				public void onRewardGranted(String rewardedItemType)
				{
					bought();
					TemporaryLicensingReminderJob.scheduleReminder(Weather.this);
				}
			}, new NativeAdLoader.AdReadyCallback()
			{
				@Override
				public void onReady(Context context)
				{
					UnwetterActivity.initMobileAds(Weather.this);
				}
			});
		return rewardedAdHelper;
	}

	@Override
	public void initValues()
	{
		urlCurrent = Weather.WEATHER_URL_CURRENT;
		urlForecast = Weather.WEATHER_URL_FORECAST;
		origin = Weather.WEATHER_ORIGIN;

		// createItemAdapter reads these fields, so they must be set before it runs.
		density = getResources().getDisplayMetrics().density;
		color = getResources().getColor(R.color.weather_color);
		colorDark = getResources().getColor(R.color.weather_color_dark);
		accent = getResources().getColor(R.color.accent);
		colorOnPrimaryDark = getResources().getColor(R.color.weather_color_on_primary_dark);

		primaryDark = getResources().getColor(R.color.weather_primary_dark);

		drawableExpandMore = DrawableUtils.tint(getDrawable(R.drawable.baseline_expand_more_black_24), color);
		drawableExpandLess = DrawableUtils.tint(getDrawable(R.drawable.baseline_expand_less_black_24), color);
		drawableChevronLeft = DrawableUtils.tint(getDrawable(R.drawable.ic_chevron_left_black_24dp), color);
		drawableChevronRight = DrawableUtils.tint(getDrawable(R.drawable.ic_chevron_right_black_24dp), color);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Ads show only if neither ad-removal SKU is owned and the privacy policy was accepted.
		// For example, with "remove_ads" owned, nativeAds is false whatever the consent.
		nativeAds = !FeatureGate.isPurchased(this, "remove_ads") && !FeatureGate.isPurchased(this, "sub_remove_ads_yearly_23")
				&& globalPreferences.getBoolean("privacyPolicy", false);

		if (nativeAds)
		{
			// Personalised ads follow the stored consent flag, which counts as false if it was
			// never saved.
			adLoader = new NativeAdLoader(this, "YOUR_NATIVE_AD_UNIT_ID", globalPreferences.getBoolean("privacyPolicy_ads_personalized", false), new NativeAdLoader.AdReadyCallback()
			{
				@Override
				public void onReady(Context context)
				{
					UnwetterActivity.initMobileAds(context);
				}
			});
			// forecastsAdapter must already be set when super.onCreate returns, since it is used
			// and cast here.
			adLoader.setAdapter(forecastsAdapter);
			((ForecastAdapter) forecastsAdapter).setNativeAds(nativeAds, adLoader);
		}
		else
			((ForecastAdapter) forecastsAdapter).setNativeAds(nativeAds, null);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// If bought() ran before the menu was built, no cart item is added and buyMI stays null.
		if (nativeAds)
		{
			buyMI = menu.add(0, MENU_ID_BUY, 2, R.string.weather_buy);
			buyMI.setIcon(R.drawable.shopping_cart_24px);
			buyMI.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		}

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// Only a live loader has ads to release; after bought() the field is null.
		if (adLoader != null)
			adLoader.releaseAds();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
		case MENU_ID_BUY:
			buy();
			return true;

		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onPause()
	{
		super.onPause();

		// Ads are dropped while the screen is hidden and fetched again in onResume; the shop
		// dialog is closed so it does not outlast the pause.
		if (adLoader != null)
			adLoader.clearAds();

		if (shopDialog != null)
			shopDialog.dismiss();
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// Asks for fresh ads each time the screen comes back, replacing the ones cleared in
		// onPause.
		if (adLoader != null)
			adLoader.requestTwoAds();
	}

	@Override
	public void openPrivacyPolicy()
	{
		Intent intent = new Intent(this, MainFragmentActivity.class);
		intent.setAction("none");
		intent.putExtra("class", PrivacyConsentFragment.class);
		intent.putExtra("className", PrivacyConsentFragment.class.getName());
		startActivityForResult(intent, 99);
	}

	@Override
	public void startMainActivity()
	{
		Intent intent = new Intent(this, UnwetterActivity.class);
		intent.setAction("none");
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// Only the id "poi" is held back; a null id is still added, as a null extra.
		if (locationId == null || !locationId.equals("poi"))
			intent.putExtra("locationId", locationId);

		startActivity(intent);
	}
}
