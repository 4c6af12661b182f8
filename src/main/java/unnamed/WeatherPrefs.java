/*
 * Reads and writes weather provider choices in SharedPreferences, and converts weather values into
 * the units chosen in preferences. On first use, the provider getters seed both "providerCurrent2"
 * and "providerForecast2" with "fc" and record the pair as the "weatherProvider" user property in
 * the form current_forecast, which the setters also update. Each converter parses a numeric unit
 * code from a string preference, with a default taken from the locale country and the units2
 * preference. A code the converter does not handle returns the value unchanged.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Locale;

public class WeatherPrefs implements Constants {

	public static String getCurrentProvider(Context ctx, SharedPreferences settings, SharedPreferences viewPrefs) {
		// First use is detected in settings only. After that, the current provider is looked up in
		// viewPrefs before settings, so a per-view value overrides the shared one.
		if (!settings.contains("providerCurrent2")) {
			SharedPreferences.Editor edit = settings.edit();
			String provider = "fc";
			edit.putString("providerCurrent2", provider);
			edit.putString("providerForecast2", provider);
			edit.apply();

			Analytics.getInstance(ctx).setUserProperty("weatherProvider", provider + "_" + provider);
			return provider;
		}

		String result = viewPrefs.getString("providerCurrent2", null);
		if (result != null)
			return result;
		return settings.getString("providerCurrent2", "fc");
	}

	public static void setCurrentProvider(Context ctx, SharedPreferences settings, SharedPreferences viewPrefs, String provider) {
		SharedPreferences.Editor edit = viewPrefs.edit();
		edit.putString("providerCurrent2", provider);
		edit.apply();

		// This compares references, so the analytics property is updated only when viewPrefs is
		// the same object as settings.
		if (settings == viewPrefs) {
			// The fallback argument is evaluated before the lookup, so on first use
			// getForecastProvider seeds both keys first.
			String forecast = settings.getString("providerForecast2", getForecastProvider(ctx, settings));

			Analytics.getInstance(ctx).setUserProperty("weatherProvider", provider + "_" + forecast);
		}
	}

	public static String getForecastProvider(Context ctx, SharedPreferences settings) {
		if (!settings.contains("providerCurrent2")) {
			SharedPreferences.Editor edit = settings.edit();
			String result = "fc";
			edit.putString("providerCurrent2", result);
			edit.putString("providerForecast2", result);
			edit.apply();

			Analytics.getInstance(ctx).setUserProperty("weatherProvider", result + "_" + result);
			return result;
		}
		return settings.getString("providerForecast2", "fc");
	}

	public static void setForecastProvider(Context ctx, SharedPreferences settings, String provider) {
		// Read first: on first use the fallback seeds both providers, and the write below then
		// keeps the forecast provider given.
		String current = settings.getString("providerCurrent2", getForecastProvider(ctx, settings));

		SharedPreferences.Editor edit = settings.edit();
		edit.putString("providerForecast2", provider);
		edit.apply();

		Analytics.getInstance(ctx).setUserProperty("weatherProvider", current + "_" + provider);
	}

	public static int isUsUnits(SharedPreferences settings) {
		int result = 0;

		String ctry = Locale.getDefault().getCountry().toUpperCase();
		// Returns 1 only for a US locale with units2 equal to 1. A non-numeric stored string makes
		// parseInt throw NumberFormatException.
		if (ctry.equals("US")
				&& Integer.parseInt(settings.getString("units2", "" + AppUtils.getDefaultUnits())) == 1)
			result = 1;

		return result;
	}

	public static double convertPrecipitation(Context context, double value) {
		double result = value;

		SharedPreferences settings = LocationUtils.getPreferences(context, null);

		int units = Integer.parseInt(settings.getString("unitsPrecipitation", "" + isUsUnits(settings)));
		switch (units) {
			case 1:
				// Multiplying by 1/25.4 turns 25.4 into 1.0; any other code leaves the input
				// unchanged.
				result = value * 0.03937007874015748;
				break;
		}

		return result;
	}

	public static int isImperialTemperatureRegion(Context context) {
		int result = 0;

		String ctry = Locale.getDefault().getCountry().toUpperCase();
		// Returns 1 for a US locale only when units2 equals 1, and for the other listed country
		// codes whatever units2 holds.
		if (ctry.equals("US")
				&& Integer.parseInt(LocationUtils.getPreferences(context, null).getString("units2", "" + AppUtils.getDefaultUnits())) == 1)
			result = 1;
		else if (ctry.equals("PW") || ctry.equals("FM") || ctry.equals("MH")
				|| ctry.equals("BS") || ctry.equals("KY") || ctry.equals("LR"))
			result = 1;

		return result;
	}

	public static double convertTemperature(Context context, double value) {
		double result = value;

		int units = Integer.parseInt(LocationUtils.getPreferences(context, null).getString("unitsTemperature", "" + isImperialTemperatureRegion(context)));
		switch (units) {
			case 1:
				// With code 1, 20 becomes 68; any other code leaves the value unchanged.
				result = value * 1.8 + 32.0;
				break;
		}

		return result;
	}

	public static int isImperialWindDefault(Context context) {
		int result = 0;

		if (Integer.parseInt(LocationUtils.getPreferences(context, null).getString("units2", "" + AppUtils.getDefaultUnits())) == 1)
			result = 1;

		return result;
	}

	/**
	 * Convert wind speed from m/s to the units chosen in the "unitsWind" preference.
	 *
	 * @param context
	 * @param value   wind speed in m/s
	 * @return result wind speed in the chosen units
	 */
	public static double convertWind(Context context, double value) {
		double result = value;

		int units = Integer.parseInt(LocationUtils.getPreferences(context, null).getString("unitsWind", "" + isImperialWindDefault(context)));
		switch (units) {
			case 1:
				// With code 1, 10 m/s becomes 22.369, and with code 2 it becomes 19.43844. Codes
				// outside 1 to 4 leave it unchanged.
				result = value * 2.2369;
				break;
			case 2:
				result = value * 1.943844;
				break;
			// With code 3, 10 m/s gives (10 / 0.836)^(2/3), which is about 11.96^0.667, roughly
			// 5.23.
			case 3:
				//0.836 m/s = 1 Beaufort
				result = Math.pow(value / 0.836, 2.0 / 3.0);
				break;
			case 4:
				// With code 4, 10 m/s becomes 36.
				result = value * 3.6;
				break;
		}

		return result;
	}

	public static void appendLocationAge(Context context, SharedPreferences prefs, String location, StringBuilder b) throws UnsupportedEncodingException {
		long locationAge = LocationUtils.getLocationAge(context, prefs, location);
		// A negative age from getLocationAge means nothing is appended and b is left untouched.
		if (locationAge < 0)
			return;
		b.append("&lage=");
		b.append(URLEncoder.encode(Long.toString(locationAge), "UTF-8"));
	}
}
