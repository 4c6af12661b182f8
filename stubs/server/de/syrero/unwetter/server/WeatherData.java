/*
 * Stand-in for the weather query of the app's backend (www.weather.example/WeatherQuery), part of
 * BackendServer: it holds weather data given for places and answers for the place nearest the
 * asked point (lat, lon):
 *   /WeatherQuery/current  {"te","c","ct","wb","ws","h","a","t"}: the place's current weather, "a"
 *                          its name, "t" the time of the data (now when the data has none).
 *   /WeatherQuery/forecast {"a","tz","rid","t","w":[warnings still valid],"d":[days from today on]}.
 * A place: {"name","lat","lon","tz","rid"?, "current":{te,c,ct,wb,ws,h,t?},
 * "days":[{t,c,ct,tx,tn,wb,ws,h,pp?,sr,ss}], "warnings":[{rid,eid,vf,vt?,wt,s,gt?}]}; times in ms.
 */
package de.syrero.unwetter.server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

public class WeatherData {

    private final List<JSONObject> places = new ArrayList<>();

    public synchronized void addPlace(JSONObject place) {
        places.add(place);
    }

    /** The answer for path ".../current" or ".../forecast", or null when no place is known. */
    public synchronized JSONObject answer(String path, Map<String, String> params) throws JSONException {
        JSONObject place = nearest(Double.parseDouble(params.get("lat")), Double.parseDouble(params.get("lon")));
        if (place == null) {
            return null;
        }
        long now = System.currentTimeMillis();
        if (path.endsWith("/current")) {
            JSONObject current = new JSONObject(place.getJSONObject("current").toString());
            current.put("a", place.getString("name"));
            if (!current.has("t")) {
                current.put("t", now);
            }
            return current;
        }
        TimeZone timeZone = TimeZone.getTimeZone(place.optString("tz", "UTC"));
        Calendar today = Calendar.getInstance(timeZone);
        today.setTimeInMillis(now);
        today.set(Calendar.HOUR_OF_DAY, 0);
        today.set(Calendar.MINUTE, 0);
        today.set(Calendar.SECOND, 0);
        today.set(Calendar.MILLISECOND, 0);
        JSONArray days = new JSONArray();
        JSONArray given = place.optJSONArray("days");
        for (int i = 0; given != null && i < given.length(); i++) {
            if (given.getJSONObject(i).getLong("t") >= today.getTimeInMillis()) {
                days.put(given.getJSONObject(i));
            }
        }
        JSONArray warnings = new JSONArray();
        JSONArray w = place.optJSONArray("warnings");
        for (int i = 0; w != null && i < w.length(); i++) {
            JSONObject warning = w.getJSONObject(i);
            if (!warning.has("vt") || warning.getLong("vt") > now) {
                warnings.put(warning);
            }
        }
        JSONObject forecast = new JSONObject();
        forecast.put("a", place.getString("name"));
        forecast.put("tz", timeZone.getID());
        if (place.has("rid")) {
            forecast.put("rid", place.getString("rid"));
        }
        forecast.put("t", now);
        forecast.put("w", warnings);
        forecast.put("d", days);
        return forecast;
    }

    private JSONObject nearest(double lat, double lon) throws JSONException {
        JSONObject best = null;
        double bestDistance = Double.MAX_VALUE;
        for (JSONObject place : places) {
            double distance = distanceKm(lat, lon, place.getDouble("lat"), place.getDouble("lon"));
            if (distance < bestDistance) {
                bestDistance = distance;
                best = place;
            }
        }
        return best;
    }

    static double distanceKm(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2))
                * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 6371.0 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }
}
