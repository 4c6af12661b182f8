/*
 * Stand-in for the app's backend ("RainProxy" at www.weather-proxy.example, api.example,
 * api.server.example), which cannot be had here: a small HTTP server on loopback. It holds the
 * warnings and region shapes given to it (a JSON file or calls of a run or test) and computes each
 * answer from them and the request:
 *   POST /RainProxy/SevereWeatherProxy       method=getRegionWarningsZip2: the warnings of the asked
 *        regions and, for region "-1", the polygon warnings holding lat/lon, as zlib-deflated JSON
 *        {"warnings":[..],"deleteEndless":{..}}; 204 when nothing is new.
 *   POST /RainProxy/SevereWeatherRegionsProxy method=getExactRegions (regions=A,B) or
 *        getSpecificRegions (lat, lon): a ZIP of "<name>_<code>.csv" files, lines "lat;lng;isHole",
 *        each ring closed by repeating its first line; 204 when no region fits.
 *   GET  /RainProxy/swm?a=ping                200 with a Date header.
 *   POST /RainProxy/SevereWeatherProxy       method=createOrUpdate (id, oid, lat, lon, ...): keeps the
 *        registration under id (its number is kept, a new id gets the next one), drops oid, answers
 *        the number; method=status (id): the number kept under id, 0 when none; method=unregister
 *        (id, oid): drops both, 200 when id was kept, else 404.
 *   GET  /RainProxy/swm?a=version&app=NAME    200 with the newest version code given for the app
 *        (setLatestVersion), 204 when none was given.
 *   POST /WeatherQuery/current, /forecast     the weather of the place nearest lat/lon (WeatherData).
 * Data file: {"warnings":[<warning in the app's keys>], "regions":[{"code":"..","name":"..",
 * "prefix":"0"?, "polygons":[{"outer":[[lat,lon],..], "holes":[[[lat,lon],..]]}]}], "places":[<see
 * WeatherData>]}.
 * Start alone: java -cp <test class path> de.syrero.unwetter.server.BackendServer [port] [data.json]
 */
package de.syrero.unwetter.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class BackendServer {

    /** Radius (km) around a point within which a region still counts as "at" the point (zoom 8). */
    static final double NEAR_KM = 0.3796637592935626;

    private final HttpServer server;
    private final List<JSONObject> warnings = new ArrayList<>();
    private final Map<String, JSONObject> regions = new HashMap<>();
    private final List<Map<String, String>> requests = new ArrayList<>();
    private final Map<String, Map<String, String>> registrations = new HashMap<>();
    private int registrationNumber;
    private final Map<String, Integer> latestVersions = new HashMap<>();
    private final WeatherData weather = new WeatherData();
    private int failuresLeft;
    private int failureStatus;

    public BackendServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    /** "http://127.0.0.1:PORT", the value for the app's unwetter.server property. */
    public String getBaseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public synchronized void addWarning(JSONObject warning) {
        warnings.add(warning);
    }

    public synchronized void removeWarning(String regionId, String eId) {
        warnings.removeIf(w -> regionId.equals(w.optString("regionId")) && eId.equals(w.optString("eId")));
    }

    /** A region: code, name, optional "prefix" digit and "polygons" ({outer, holes} of [lat,lon]). */
    public synchronized void addRegion(JSONObject region) {
        regions.put(region.optString("code"), region);
    }

    public synchronized void load(JSONObject data) {
        JSONArray w = data.optJSONArray("warnings");
        for (int i = 0; w != null && i < w.length(); i++) {
            addWarning(w.optJSONObject(i));
        }
        JSONArray r = data.optJSONArray("regions");
        for (int i = 0; r != null && i < r.length(); i++) {
            addRegion(r.optJSONObject(i));
        }
        JSONArray p = data.optJSONArray("places");
        for (int i = 0; p != null && i < p.length(); i++) {
            weather.addPlace(p.optJSONObject(i));
        }
    }

    /** The newest version code of an app, as the version query answers it. */
    public synchronized void setLatestVersion(String app, int versionCode) {
        latestVersions.put(app, versionCode);
    }

    /** The next count requests are answered with this status and no body. */
    public synchronized void failNext(int status, int count) {
        failureStatus = status;
        failuresLeft = count;
    }

    /** The parameters of each request so far, with "path" added. */
    public synchronized List<Map<String, String>> getRequests() {
        return new ArrayList<>(requests);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            Map<String, String> params = new HashMap<>();
            parseForm(exchange.getRequestURI().getRawQuery(), params);
            parseForm(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8), params);
            params.put("path", path);
            byte[] body;
            String type = "application/octet-stream";
            synchronized (this) {
                requests.add(params);
                if (failuresLeft > 0) {
                    failuresLeft--;
                    send(exchange, failureStatus, null, null);
                    return;
                }
                String method = params.get("method");
                if (path.endsWith("/RainProxy/swm") && "ping".equals(params.get("a"))) {
                    SimpleDateFormat f = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
                    f.setTimeZone(TimeZone.getTimeZone("GMT"));
                    exchange.getResponseHeaders().set("Date", f.format(new Date()));
                    body = "pong".getBytes(StandardCharsets.UTF_8);
                    type = "text/plain";
                } else if (path.endsWith("/RainProxy/SevereWeatherProxy") && "createOrUpdate".equals(method)) {
                    body = register(params);
                    type = "text/plain";
                } else if (path.endsWith("/RainProxy/SevereWeatherProxy") && "status".equals(method)) {
                    Map<String, String> registration = registrations.get(params.get("id"));
                    body = (registration == null ? "0" : registration.get("number")).getBytes(StandardCharsets.UTF_8);
                    type = "text/plain";
                } else if (path.endsWith("/RainProxy/SevereWeatherProxy") && "unregister".equals(method)) {
                    registrations.remove(params.get("oid"));
                    boolean removed = registrations.remove(params.get("id")) != null;
                    send(exchange, removed ? 200 : 404, "text/plain", (removed ? "ok" : "unknown").getBytes(StandardCharsets.UTF_8));
                    return;
                } else if (path.endsWith("/RainProxy/swm") && "version".equals(params.get("a"))) {
                    Integer latest = latestVersions.get(params.get("app"));
                    body = latest == null ? null : String.valueOf(latest).getBytes(StandardCharsets.UTF_8);
                    type = "text/plain";
                } else if (path.endsWith("/RainProxy/SevereWeatherProxy") && "getRegionWarningsZip2".equals(method)) {
                    body = regionWarnings(params);
                } else if (path.endsWith("/RainProxy/SevereWeatherRegionsProxy") && "getExactRegions".equals(method)) {
                    Set<String> codes = new HashSet<>();
                    for (String code : params.getOrDefault("regions", "").split(",")) {
                        if (regions.containsKey(code)) {
                            codes.add(code);
                        }
                    }
                    body = zipRegions(codes);
                } else if (path.endsWith("/RainProxy/SevereWeatherRegionsProxy") && "getSpecificRegions".equals(method)) {
                    body = zipRegions(regionsAt(Double.parseDouble(params.get("lat")), Double.parseDouble(params.get("lon"))));
                } else if (path.startsWith("/WeatherQuery/")) {
                    JSONObject answer = weather.answer(path, params);
                    if (answer == null) {
                        send(exchange, 404, "text/plain", "no weather data".getBytes(StandardCharsets.UTF_8));
                        return;
                    }
                    body = answer.toString().getBytes(StandardCharsets.UTF_8);
                    type = "application/json";
                } else {
                    send(exchange, 400, "text/plain", ("unknown request " + path).getBytes(StandardCharsets.UTF_8));
                    return;
                }
            }
            send(exchange, body == null ? 204 : 200, type, body);
        } catch (RuntimeException | JSONException e) {
            send(exchange, 400, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    /** The registrations kept, by id ("<token>_<locationId>"): the request's parameters and "number". */
    public synchronized Map<String, Map<String, String>> getRegistrations() {
        return new HashMap<>(registrations);
    }

    private byte[] register(Map<String, String> params) {
        String id = params.get("id");
        if (id == null || params.get("lat") == null || params.get("lon") == null) {
            throw new IllegalArgumentException("registration without id or position");
        }
        Double.parseDouble(params.get("lat"));
        Double.parseDouble(params.get("lon"));
        Map<String, String> old = registrations.remove(params.get("oid"));
        Map<String, String> registration = new HashMap<>(params);
        Map<String, String> kept = registrations.containsKey(id) ? registrations.get(id) : old;
        registration.put("number", kept != null ? kept.get("number") : String.valueOf(++registrationNumber));
        registrations.put(id, registration);
        return registration.get("number").getBytes(StandardCharsets.UTF_8);
    }

    private byte[] regionWarnings(Map<String, String> params) throws IOException, JSONException {
        Set<String> asked = new HashSet<>();
        for (String region : params.getOrDefault("regions", "").split(",")) {
            asked.add(region);
        }
        double lat = Double.parseDouble(params.get("lat"));
        double lon = Double.parseDouble(params.get("lon"));
        JSONObject known = new JSONObject();
        if (params.get("existingWarningRegions") != null) {
            known = new JSONObject(inflate(Base64.getDecoder().decode(params.get("existingWarningRegions"))));
        }
        long now = System.currentTimeMillis();
        JSONArray answer = new JSONArray();
        Map<String, Set<String>> current = new HashMap<>();
        for (JSONObject w : warnings) {
            String regionId = w.optString("regionId");
            long validTo = w.optLong("validTo");
            boolean ended = validTo != 0 && validTo < now;
            boolean polygonHere = "-1".equals(regionId) && asked.contains("-1")
                    && polygonContains(w.optString("polygon"), w.optString("polygonExclude"), lat, lon);
            if (ended || !(polygonHere || !"-1".equals(regionId) && asked.contains(regionId))) {
                continue;
            }
            current.computeIfAbsent(regionId, k -> new HashSet<>()).add(w.optString("eId"));
            if (w.optLong("published") > known.optLong(regionId, Long.MIN_VALUE)) {
                answer.put(w);
            }
        }
        JSONObject deleteEndless = new JSONObject();
        if (params.get("endlessWarnings") != null) {
            JSONObject endless = new JSONObject(params.get("endlessWarnings"));
            for (Iterator<String> it = endless.keys(); it.hasNext(); ) {
                String regionId = it.next();
                JSONArray eIds = endless.getJSONArray(regionId);
                JSONArray gone = new JSONArray();
                for (int i = 0; i < eIds.length(); i++) {
                    Set<String> held = current.get(regionId);
                    if (held == null || !held.contains(eIds.getString(i))) {
                        gone.put(eIds.getString(i));
                    }
                }
                if (gone.length() > 0) {
                    deleteEndless.put(regionId, gone);
                }
            }
        }
        if (answer.length() == 0 && deleteEndless.length() == 0) {
            return null;
        }
        JSONObject result = new JSONObject();
        result.put("warnings", answer);
        result.put("deleteEndless", deleteEndless);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (DeflaterOutputStream deflater = new DeflaterOutputStream(out)) {
            deflater.write(result.toString().getBytes(StandardCharsets.UTF_8));
        }
        return out.toByteArray();
    }

    private Set<String> regionsAt(double lat, double lon) throws JSONException {
        Set<String> codes = new HashSet<>();
        for (JSONObject region : regions.values()) {
            JSONArray polygons = region.getJSONArray("polygons");
            for (int i = 0; i < polygons.length(); i++) {
                JSONObject polygon = polygons.getJSONObject(i);
                List<double[]> outer = points(polygon.getJSONArray("outer"));
                if (contains(outer, lat, lon) || distanceKm(outer, lat, lon) <= NEAR_KM) {
                    codes.add(region.optString("code"));
                }
            }
        }
        return codes;
    }

    private byte[] zipRegions(Set<String> codes) throws IOException, JSONException {
        if (codes.isEmpty()) {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            for (String code : codes) {
                JSONObject region = regions.get(code);
                String prefix = region.optString("prefix");
                zip.putNextEntry(new ZipEntry((prefix.isEmpty() ? "" : prefix + "_") + region.optString("name") + "_" + code + ".csv"));
                StringBuilder csv = new StringBuilder();
                JSONArray polygons = region.getJSONArray("polygons");
                for (int i = 0; i < polygons.length(); i++) {
                    JSONObject polygon = polygons.getJSONObject(i);
                    appendRing(csv, points(polygon.getJSONArray("outer")), false);
                    JSONArray holes = polygon.optJSONArray("holes");
                    for (int h = 0; holes != null && h < holes.length(); h++) {
                        appendRing(csv, points(holes.getJSONArray(h)), true);
                    }
                }
                zip.write(csv.toString().getBytes(StandardCharsets.US_ASCII));
                zip.closeEntry();
            }
        }
        return out.toByteArray();
    }

    /** One vertex a line, the first repeated at the end to close the ring. */
    private static void appendRing(StringBuilder csv, List<double[]> ring, boolean hole) {
        for (int i = 0; i <= ring.size(); i++) {
            double[] p = ring.get(i % ring.size());
            csv.append(p[0]).append(';').append(p[1]).append(';').append(hole).append('\n');
        }
    }

    private static List<double[]> points(JSONArray array) throws JSONException {
        List<double[]> points = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            points.add(new double[] {array.getJSONArray(i).getDouble(0), array.getJSONArray(i).getDouble(1)});
        }
        return points;
    }

    /** A warning polygon in the app's text form, "lat,lng lat,lng ...", holes alike. */
    static boolean polygonContains(String polygon, String holes, double lat, double lon) {
        if (polygon.trim().isEmpty() || !contains(parsePairs(polygon), lat, lon)) {
            return false;
        }
        return holes.trim().isEmpty() || !contains(parsePairs(holes), lat, lon);
    }

    private static List<double[]> parsePairs(String text) {
        List<double[]> points = new ArrayList<>();
        for (String pair : text.trim().split("\\s+")) {
            String[] latLng = pair.split(",");
            points.add(new double[] {Double.parseDouble(latLng[0]), Double.parseDouble(latLng[1])});
        }
        return points;
    }

    /** Even-odd ray test on [lat, lon] vertices. */
    static boolean contains(List<double[]> ring, double lat, double lon) {
        boolean inside = false;
        for (int i = 0, j = ring.size() - 1; i < ring.size(); j = i++) {
            double[] a = ring.get(i);
            double[] b = ring.get(j);
            if ((a[0] > lat) != (b[0] > lat) && lon < (b[1] - a[1]) * (lat - a[0]) / (b[0] - a[0]) + a[1]) {
                inside = !inside;
            }
        }
        return inside;
    }

    /** Shortest distance (km) from the point to the ring's edges, on a local flat projection. */
    static double distanceKm(List<double[]> ring, double lat, double lon) {
        double kmLat = 111.195;
        double kmLon = 111.195 * Math.cos(Math.toRadians(lat));
        double best = Double.MAX_VALUE;
        for (int i = 0; i < ring.size(); i++) {
            double[] a = ring.get(i);
            double[] b = ring.get((i + 1) % ring.size());
            double ax = (a[1] - lon) * kmLon, ay = (a[0] - lat) * kmLat;
            double bx = (b[1] - lon) * kmLon, by = (b[0] - lat) * kmLat;
            double dx = bx - ax, dy = by - ay;
            double len = dx * dx + dy * dy;
            double t = len == 0 ? 0 : Math.max(0, Math.min(1, -(ax * dx + ay * dy) / len));
            best = Math.min(best, Math.hypot(ax + t * dx, ay + t * dy));
        }
        return best;
    }

    private static void parseForm(String form, Map<String, String> params) throws IOException {
        if (form == null || form.isEmpty()) {
            return;
        }
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
    }

    private static String inflate(byte[] data) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InflaterOutputStream inflater = new InflaterOutputStream(out)) {
            inflater.write(data);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int l;
        while ((l = in.read(buffer)) > 0) {
            out.write(buffer, 0, l);
        }
        return out.toByteArray();
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        if (type != null) {
            exchange.getResponseHeaders().set("Content-Type", type);
        }
        exchange.sendResponseHeaders(status, body == null ? -1 : body.length);
        if (body != null) {
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(body);
            }
        }
        exchange.close();
    }

    public static void main(String[] args) throws Exception {
        BackendServer server = new BackendServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        if (args.length > 1) {
            server.load(new JSONObject(new String(Files.readAllBytes(Paths.get(args[1])), StandardCharsets.UTF_8)));
        }
        server.start();
        System.out.println("backend stand-in at " + server.getBaseUrl() + " (-Dunwetter.server=" + server.getBaseUrl() + ")");
    }
}
