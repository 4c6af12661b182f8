package de.syrero.android.core.weather;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.annotation.StringRes;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;

import de.syrero.unwetter.gm.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import unnamed.RowAdapter;
import unnamed.AppUtils;
import unnamed.ClickableItem;
import unnamed.DayForecastItem;
import unnamed.ForecastAdapter;
import unnamed.HttpClient;
import unnamed.ListItem;
import unnamed.ForecastRow;
import unnamed.LocationUtils;
import unnamed.NoOpCallbacks;
import unnamed.SunriseItem;
import unnamed.TextListItem;
import unnamed.WarningItem;
import unnamed.WarningRecord;

/**
 * The weather screen of a location (extra "locationId", none for the main location): asks
 * urlCurrent and urlForecast for the location's position and lists the current weather, sunrise
 * and sunset, the location's warnings and a row per day that opens its details. Subclasses set the
 * addresses, colours and drawables in initValues and make the adapter in createItemAdapter.
 */
public abstract class Weather extends AppCompatActivity
{
	public static final long		REFRESH_INTERVAL	= 30 * 60 * 1000L;
	public static final int			MENU_ID_MAIN		= 1;
	public static final int			MENU_ID_PRIVACY		= 2;

	protected RowAdapter				forecastsAdapter;
	protected View.OnClickListener	callback;
	protected float					density;
	protected int					color, colorDark, accent, colorOnPrimaryDark, primaryDark;
	protected Drawable				drawableExpandMore, drawableExpandLess, drawableChevronLeft, drawableChevronRight;
	protected String				urlCurrent, urlForecast, origin;
	protected SharedPreferences		globalPreferences;
	protected String				locationId;

	final ExecutorService			executor			= Executors.newSingleThreadExecutor();
	boolean							loading				= false;

	public abstract RowAdapter createItemAdapter(Context context, long refreshInterval);

	public abstract String getDefaultTheme();

	public abstract void initValues();

	public abstract void openPrivacyPolicy();

	public abstract void startMainActivity();

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		AppUtils.applyTheme(this, getDefaultTheme());
		super.onCreate(savedInstanceState);
		globalPreferences = LocationUtils.getPreferences(this, null);
		locationId = getIntent().getStringExtra("locationId");
		callback = v -> startMainActivity();
		initValues();

		setContentView(R.layout.weather);
		setTitle(LocationUtils.getName(this, locationId));
		RecyclerView list = findViewById(R.id.forecast_list);
		list.setLayoutManager(new LinearLayoutManager(this));
		forecastsAdapter = createItemAdapter(this, REFRESH_INTERVAL);
		list.setAdapter(forecastsAdapter);
	}

	@Override
	public void onResume()
	{
		super.onResume();
		if (!loading && ((ForecastAdapter) forecastsAdapter).isOutdated())
			load();
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		executor.shutdownNow();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		menu.add(0, MENU_ID_MAIN, 0, R.string.weather_open_app);
		menu.add(0, MENU_ID_PRIVACY, 1, R.string.weather_privacy);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
		case MENU_ID_MAIN:
			startMainActivity();
			return true;
		case MENU_ID_PRIVACY:
			openPrivacyPolicy();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Asks both addresses in the background and shows the answer, or a row saying that the
	 * forecast could not be loaded.
	 */
	public void load()
	{
		final double[] lonLat = LocationUtils.queryCurrentLocation(this, locationId);
		if (!LocationUtils.isValidLocation(lonLat))
		{
			showRows(message(R.string.weather_no_location));
			return;
		}
		loading = true;
		findViewById(R.id.forecast_progress).setVisibility(View.VISIBLE);
		final Context context = getApplicationContext();
		executor.execute(() -> {
			List<ForecastRow> rows;
			try
			{
				JSONObject current = query(context, urlCurrent, lonLat);
				JSONObject forecast = query(context, urlForecast, lonLat);
				rows = buildRows(current, forecast);
			}
			catch (IOException | JSONException e)
			{
				rows = message(R.string.weather_load_error);
			}
			final List<ForecastRow> result = rows;
			runOnUiThread(() -> {
				loading = false;
				if (isDestroyed())
					return;
				findViewById(R.id.forecast_progress).setVisibility(View.GONE);
				showRows(result);
			});
		});
	}

	List<ForecastRow> message(int text)
	{
		List<ForecastRow> rows = new ArrayList<>();
		rows.add(new TextListItem(getString(text)));
		return rows;
	}

	void showRows(List<ForecastRow> rows)
	{
		((ForecastAdapter) forecastsAdapter).setRows(rows);
	}

	static JSONObject query(Context context, String url, double[] lonLat) throws IOException, JSONException
	{
		StringBuilder body = new StringBuilder();
		body.append("lat=").append(lonLat[1]).append("&lon=").append(lonLat[0]);
		body.append("&lang=").append(Locale.getDefault().getLanguage());
		HttpClient.HttpResponse response = HttpClient.post(url, context, body, context.getPackageName(), null);
		if (response.getStatusCode() != 200 || response.getBody() == null)
			throw new IOException("weather query answered " + response.getStatusCode());
		return new JSONObject(response.getBody());
	}

	/**
	 * Current weather {te, c, ct, wb, ws, h, a, t}; forecast {tz, rid, t, w: [warnings], d: [{t, c,
	 * ct, tx, tn, wb, ws, h, pp?, sr, ss}]}. Times are epoch milliseconds, temperatures °C, wind
	 * km/h, humidity and precipitation probability percent.
	 */
	List<ForecastRow> buildRows(JSONObject current, JSONObject forecast) throws JSONException
	{
		TimeZone timeZone = forecast.has("tz") ? TimeZone.getTimeZone(forecast.getString("tz")) : TimeZone.getDefault();
		DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(this);
		timeFormat.setTimeZone(timeZone);
		DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(this);
		dateFormat.setTimeZone(timeZone);
		JSONArray days = forecast.getJSONArray("d");

		List<ForecastRow> rows = new ArrayList<>();
		ListItem now = new ListItem(formatTemperature(current.getDouble("te")), getString(getCodeText(current.getString("ct"))),
				formatWind(current), null, current.getString("c"));
		rows.add(now);
		if (days.length() > 0)
		{
			JSONObject today = days.getJSONObject(0);
			SunriseItem sun = new SunriseItem(timeFormat.format(new Date(today.getLong("sr"))), timeFormat.format(new Date(today.getLong("ss"))));
			now.setPayload(sun);
			rows.add(sun);
		}

		List<WarningRecord> warnings = new ArrayList<>();
		JSONArray w = forecast.optJSONArray("w");
		for (int i = 0; w != null && i < w.length(); i++)
			warnings.add(new WarningRecord(w.getJSONObject(i)));
		rows.add(new WarningItem(warnings, forecast.optString("rid", null), new Date(forecast.optLong("t", System.currentTimeMillis())), timeZone));
		rows.add(new NoOpCallbacks());
		rows.add(new TextListItem(getString(R.string.weather_forecast)));

		Calendar today = Calendar.getInstance(timeZone);
		for (int i = 0; i < days.length(); i++)
		{
			JSONObject day = days.getJSONObject(i);
			Calendar date = Calendar.getInstance(timeZone);
			date.setTimeInMillis(day.getLong("t"));
			String condition = getString(getCodeText(day.getString("ct")));
			DayForecastItem details = new DayForecastItem(condition, formatWind(day), day.getInt("h") + " %",
					day.has("pp") ? day.getInt("pp") + " %" : "");
			rows.add(new ClickableItem(AppUtils.formatRelative(this, AppUtils.daysBetween(date, today), date, Locale.getDefault(), dateFormat),
					condition, formatTemperature(day.getDouble("tx")) + " / " + formatTemperature(day.getDouble("tn")), day.getString("c"), details));
		}
		return rows;
	}

	static String formatTemperature(double celsius)
	{
		return Math.round(celsius) + "°";
	}

	String formatWind(JSONObject data) throws JSONException
	{
		return getString(R.string.weather_wind_format, data.getInt("ws"), getDirection(this, data.getDouble("wb")));
	}

	/**
	 * Snackbar for type 134 (the feature is not available here, e.g. no app opens a link).
	 */
	public void showSnackBar(int type)
	{
		Snackbar.make(findViewById(android.R.id.content), R.string.weather_not_available, Snackbar.LENGTH_LONG).show();
	}

	/**
	 * Compass direction the wind comes from, one of eight; "" for a negative (unknown) bearing.
	 */
	public static String getDirection(Context context, double bearingDeg)
	{
		if (bearingDeg < 0)
			return "";
		String[] directions = context.getResources().getStringArray(R.array.weather_directions);
		return directions[(int) Math.round((bearingDeg % 360) / 45) % 8];
	}

	/**
	 * Text of a condition code of the weather server ("clear", "rain", ...); unknown codes give the
	 * text for "not available".
	 */
	@StringRes
	public static int getCodeText(String conditionCode)
	{
		try
		{
			return R.string.class.getField("weather_code_" + conditionCode).getInt(null);
		}
		catch (Exception e)
		{
			return R.string.weather_code_na;
		}
	}
}
