/*
 * Fetches current weather for a location, or reuses a cached response under 30 minutes old, and
 * renders it as a map overlay image. call builds the query, calls HttpClient, and stores the JSON
 * body and a timestamp in SharedPreferences. It then draws three square tiles side by side into
 * one bitmap, in reverse order for right-to-left layouts: temperature, condition glyph, and
 * rotated wind glyph. The MapOverlay carries that bitmap, the place name, the temperature bounds
 * and angle, and a text description. A failed load goes to IoThrower.throwIo.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;

import de.syrero.android.core.weather.Weather;
import de.syrero.unwetter.gm.R;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.concurrent.Callable;

import org.json.JSONException;
import org.json.JSONObject;

public class WeatherImageTask implements Callable<MapOverlay>, Constants {

    public Context context;
    public String locationId;
    public double[] location;
    public SharedPreferences prefs;
    /**
     * Writes the cache keys that call reads through prefs, so the cache only works if this editor
     * belongs to the same preferences.
     */
    public SharedPreferences.Editor prefsEditor;
    public String baseUrl;
    public String apiKey;
    /**
     * Scale factor: size and spacing are unscaled units, multiplied by density when drawing.
     */
    public float density;
    public int color;
    /**
     * Side length of each of the three square tiles, before density scaling.
     */
    public int size;
    public int spacing;

    public WeatherImageTask(Context context, String locationId, double[] location, final SharedPreferences prefs,
                            final SharedPreferences.Editor prefsEditor, String baseUrl,
                            String apiKey, float density, int color, int size) {
        // The default spacing is a quarter of size, rounded; for example, size 30 gives 7.5, which
        // rounds to 8.
        this(context, locationId, location, prefs, prefsEditor, baseUrl, apiKey, density, color, size, (int) Math.round(size / 4.0));
    }

    public WeatherImageTask(Context context, String locationId, double[] location,
                            final SharedPreferences prefs, final SharedPreferences.Editor prefsEditor,
                            String baseUrl, String apiKey, float density, int color, int size,
                            int spacing) {
        this.context = context;
        this.locationId = locationId;
        this.location = location;
        this.prefs = prefs;
        this.prefsEditor = prefsEditor;
        this.baseUrl = baseUrl;
        this.apiKey = apiKey;
        this.density = density;
        this.color = color;
        this.size = size;
        this.spacing = spacing;
    }

    /**
     * Skips null or empty parts and puts ", " only between parts, so there is never a leading
     * separator.
     */
    private void appendPart(StringBuilder sb, String var) {
        if (var == null || var.length() == 0)
            return;

        if (sb.length() > 0) {
            sb.append(", ");
        }
        sb.append(var);
    }

    /**
     * Joins the rounded temperature with a degree sign, the condition text and the wind label. A
     * NaN temperature or a null condition is left out. The wind part always contains a space, so
     * it is always appended.
     */
    public final String buildDescription(float temperature, String condition, double windDirection) {
        final StringBuilder sb = new StringBuilder();

        if (!Float.isNaN(temperature)) {
            appendPart(sb, Math.round(temperature) + "\u00b0");
        }

        appendPart(sb, condition);

        appendPart(sb, context.getString(R.string.ds_wind) + " " + Weather.getDirection(context, windDirection));

        return sb.toString();
    }

    @Override
    public MapOverlay call() throws Exception {
        // Ends true only when temperature, condition, wind and place were read from fresh or
        // cached JSON.
        boolean loaded;
        float temperature = Float.NaN;
        // Placeholder glyph for the condition symbol; the same code point is used below when there
        // is no wind direction.
        String conditionSymbol = new String(Character.toChars(0xf07b));
        // -1 means no wind direction; rendering then uses the placeholder glyph and passes
        // rotation -1.
        double windDirection = -1.0;
        String conditionString = null;
        String place = null;
        if (LocationUtils.isValidLocation(location)) {
            // Without locationId the task's own prefs are used; otherwise the preferences come from
            // LocationUtils.getPreferences.
            SharedPreferences settings = locationId == null ? prefs : LocationUtils
                    .getPreferences(context, null);
            // The cache is refreshed when its stored time is more than 30 minutes (1,800,000 ms)
            // old. A missing time reads as 0, so the first call fetches.
            final long currentTime = System.currentTimeMillis();
            if (currentTime
                    - prefs.getLong("weatherCurrentTime", 0l) > 1000l * 60 * 30) {
                try {
                    // The query holds dt (device token), lat (index 1), lon (index 0), p
                    // (preference string), an optional l (locality), then extra parameters from
                    // WeatherPrefs, each URL-encoded as UTF-8.
                    final StringBuilder args = new StringBuilder();
                    try {
                        args.append("dt");
                        args.append("=");
                        args.append(URLEncoder
                                .encode(AppUtils.getDeviceToken(context, null), "UTF-8"));
                        args.append("&");
                        args.append("lat");
                        args.append("=");
                        args.append(URLEncoder.encode(
                                Double.toString(location[1]), "UTF-8"));
                        args.append("&");
                        args.append("lon");
                        args.append("=");
                        args.append(URLEncoder.encode(
                                Double.toString(location[0]), "UTF-8"));
                        args.append("&");
                        args.append("p");
                        args.append("=");
                        args.append(URLEncoder.encode(WeatherPrefs.buildPreferenceParam(context,
                                settings, prefs), "UTF-8"));
                        final String localityID = LocationUtils.queryLocality(
                                context, prefs, locationId, location);
                        if (localityID != null) {
                            args.append("&");
                            args.append("l");
                            args.append("=");
                            args.append(URLEncoder.encode(localityID, "UTF-8"));
                        }
                        WeatherPrefs.addPreferenceParams(context, prefs, locationId, args);
                    } catch (UnsupportedEncodingException e) {
                        // Java always supports UTF-8, so this branch only wraps the checked
                        // exception.
                        throw new IllegalStateException(e);
                    }
                    String result = null;

                    // A non-200 status throws an IOException, which the catch below treats as a
                    // failed load.
                    final HttpClient.HttpResponse r = HttpClient.request(baseUrl,
                            context, args, context.getPackageName(), AppUtils.getDeviceToken(context, null), apiKey);
                    if (r.getStatusCode() == 200) {
                        result = r.getBody();
                    } else {
                        throw new IOException("http code " + r.getStatusCode());
                    }
                    // An empty or null body with status 200 is requested once more with the same
                    // arguments. A second empty body goes on to JSON parsing.
                    if (result == null || result.length() == 0) {
                        final HttpClient.HttpResponse retry = HttpClient.request(baseUrl,
                                context, args, context.getPackageName(), AppUtils.getDeviceToken(context, null), apiKey);
                        if (retry.getStatusCode() == 200) {
                            result = retry.getBody();
                        } else {
                            throw new IOException("http code " + retry.getStatusCode());
                        }
                    }
                    final JSONObject json = new JSONObject(result);
                    // Keys te, c, ct, wb and a are required, and a missing one throws
                    // JSONException. te is passed through WeatherPrefs.convertTemperature, and ct
                    // is mapped to a string resource by Weather.getCodeText.
                    temperature = (float) WeatherPrefs.convertTemperature(context, json
                            .getDouble("te"));
                    conditionSymbol = json.getString("c");
                    conditionString = context.getString(Weather
                            .getCodeText(json.getString("ct")));
                    windDirection = json.getDouble("wb");

                    place = json.getString("a");
                    // rp, when present, is saved through WeatherPrefs.storePlace using both
                    // preference sets.
                    final String rp = json.optString("rp", null);
                    if (rp != null) {
                        WeatherPrefs.storePlace(context, settings, prefs, rp);
                    }

                    long weatherTime = json.getLong("t");

                    // If server time t is more than 25 minutes old, the stored time is set to now
                    // minus 25 minutes, so the next fetch comes 5 minutes later rather than at
                    // once. For example, a t 40 minutes old is stored as 25 minutes old.
                    if (currentTime + 1000l * 60 * 5 > weatherTime + 1000l * 60 * 30) {
                        weatherTime = currentTime - 1000l * 60 * 25;
                    }

                    // The raw body is cached so the cache branch can rebuild the same values
                    // without a request.
                    prefsEditor.putLong("weatherCurrentTime", weatherTime);
                    prefsEditor.putString("weatherCurrent", result);
                    prefsEditor.apply();

                    loaded = true;
                } catch (IOException e) {
                    // Only IOExceptions accepted by HttpClient.isNetworkFailure are reported, but
                    // every IOException marks the load as failed.
                    if (HttpClient.isNetworkFailure(e)) {
                        ErrorReporter.getInstance().logError(e);
                    }
                    loaded = false;
                } catch (JSONException e) {
                    // The JSON error is reported with a network description: "null2" when there is
                    // no active network, the type and subtype numbers otherwise, or the exception
                    // text if the lookup throws.
                    String network;
                    try {
                        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

                        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
                        if (activeNetwork == null) {
                            network = "null2";
                        } else {
                            network = activeNetwork.getType() + "-" + activeNetwork.getSubtype();
                        }
                    } catch (Throwable t) {
                        network = "exception " + t.toString();
                    }
                    ErrorReporter.getInstance().logError(new IllegalStateException(network, e));
                    loaded = false;
                }
            } else {
                try {
                    // Cache path: the stored body is parsed as in the fetch path, but rp and t are
                    // not handled again. A JSON error is logged and counts as a failed load.
                    final JSONObject json = new JSONObject(prefs.getString("weatherCurrent", null));
                    temperature = (float) WeatherPrefs.convertTemperature(context, json
                            .getDouble("te"));
                    conditionSymbol = json.getString("c");
                    conditionString = context.getString(Weather
                            .getCodeText(json.getString("ct")));
                    windDirection = json.getDouble("wb");

                    place = json.getString("a");

                    loaded = true;
                } catch (JSONException e) {
                    ErrorReporter.getInstance().logError(e);
                    loaded = false;
                }
            }
        } else {
            // An invalid location skips both the network and the cache.
            loaded = false;
        }

        if (loaded) {
            // Glyphs are drawn at about 90% of the tile size; for example, size 40 gives 40 - 4 =
            // 36.
            int size = this.size - (int) Math.round(this.size / 10.0);

            final Rect conditionBounds = new Rect();
            // Both are passed into createTemperatureBitmap and then into MapOverlay, so whatever
            // the renderer stores in them reaches the overlay.
            final float[] angle = new float[1];
            final Bitmap t = createTemperatureBitmap(temperature, this.size, size, density,
                    color, conditionBounds, angle);

            final Bitmap conditionBitmap = TextBitmapRenderer.createTextBitmap(conditionSymbol,
                    TextBitmapRenderer.loadTypeface(context), this.size, size, density, color, 0);

            // The wind glyph is rotated by bearing + 180 modulo 360; for example, a bearing of 250
            // gives 70. With no bearing, the placeholder glyph and rotation -1 are used. This tile
            // uses the full size for its glyph.
            String windSymbol = new String(Character.toChars(windDirection < 0 ? 0xf07b : 0xf058));
            final Bitmap w = TextBitmapRenderer.createTextBitmap(windSymbol,
                    TextBitmapRenderer.loadTypeface(context), this.size, this.size, density, color, windDirection < 0 ? -1 : (int) (Math
                            .round(windDirection + 180) % 360));

            // The width fits three tiles and two gaps; for example, size 30, spacing 8 and density
            // 2 give (90 + 16) * 2 = 212 px wide by 60 px high.
            final Bitmap text = Bitmap.createBitmap(
                    (int) ((this.size * 3 + spacing * 2) * density),
                    (int) (this.size * density), Bitmap.Config.ARGB_8888);

            final Canvas c = new Canvas(text);

            final Paint paint = new Paint();

            // In right-to-left layouts the wind tile comes first and the temperature tile last.
            // The condition tile stays in the middle at (size + spacing) * density.
            if (context.getResources().getConfiguration()
                    .getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) {
                c.drawBitmap(w, 0, 0, paint);
                c.drawBitmap(conditionBitmap, (int) ((this.size + spacing) * density), 0, paint);
                c.drawBitmap(t, (int) ((this.size * 2 + spacing * 2) * density), 0, paint);
            } else {
                c.drawBitmap(t, 0, 0, paint);
                c.drawBitmap(conditionBitmap, (int) ((this.size + spacing) * density), 0, paint);
                c.drawBitmap(w, (int) ((this.size * 2 + spacing * 2) * density), 0, paint);
            }

            return new MapOverlay(text, place, conditionBounds, angle[0],
                    buildDescription(temperature, conditionString, windDirection));
        } else {
            // The null return is reached only if throwIo returns normally.
            IoThrower.throwIo("error loading");
            return null;
        }
    }

    /**
     * A NaN temperature renders the wi_na string in the typeface from loadTypeface. A number
     * renders as rounded degrees with a null typeface. Both cases pass bounds and angle to
     * renderTextWithBounds.
     */
    public Bitmap createTemperatureBitmap(float temperature, int size, int textSize,
                                          float density, int color, Rect bounds, float[] angle) {
        if (Float.isNaN(temperature)) {
            return TextBitmapRenderer.renderTextWithBounds(
                    context.getString(R.string.wi_na),
                    TextBitmapRenderer.loadTypeface(context), size, textSize, density,
                    color, 0, bounds, angle);
        } else {
            return TextBitmapRenderer.renderTextWithBounds(
                    Math.round(temperature) + "\u00b0", null,
                    size, textSize, density,
                    color, 0, bounds, angle);
        }
    }
}
