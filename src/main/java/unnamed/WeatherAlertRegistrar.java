/*
 * Registers a push registration id and a location with a remote proxy over HTTP, as a lazily
 * created singleton built on RegistrarBase. buildRegistrationRequest assembles a createOrUpdate or
 * unregister query. submitRegistration and submitDeregistration send that query and, on HTTP 200,
 * report through the inherited onRegistered and onUnregistered hooks, while fetchStatus reads back
 * a numeric status. calculateNotificationRadius decides, from region bounds, cached region files
 * and stored warning polygons, whether a move between two coordinates changed the regions and
 * otherwise how far it went. Each request also carries the notification channel id.
 */
package unnamed;

import android.content.Context;
import android.util.Log;

import de.syrero.android.core.util.HttpIOException;
import de.syrero.unwetter.gm.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;

public class WeatherAlertRegistrar extends RegistrarBase implements AppConstants {
    public static WeatherAlertRegistrar instance;
    public WeatherAlertRegistrar(Context context) {
        super(context);
    }
    public static WeatherAlertRegistrar getInstance(Context context) {
        // Class-level lock so that two concurrent first calls create only one instance; the
        // context passed on later calls is ignored.
        synchronized (WeatherAlertRegistrar.class) {
            if (instance == null) {
                instance = new WeatherAlertRegistrar(context);
            }
            return instance;
        }
    }
    /**
     * The seed is a hash of the notification channel id, so it stays the same while that id does.
     */
    public final String getSeed() {
        final String channelId = NotificationHelper.getChannelId(context);
        return StringHasher.hash(channelId);
    }
    /**
     * A null body gives -1, and surrounding whitespace is trimmed, so " 3\n" parses to 3.
     * Non-numeric text throws HttpIOException with code 200 because the HTTP exchange itself
     * succeeded.
     */
    public final int parseRegistrationStatus(String body) throws HttpIOException {
        if (body == null) return -1;
        body = body.trim();
        try {
            return Integer.parseInt(body);
        } catch (NumberFormatException e) {
            throw new HttpIOException("invalid registration status " + body, e, 200);
        }
    }
    /**
     * With no regId this returns -1 without sending anything. A null response maps to -2, which
     * fails the OK check like any other non-200 code and is thrown as "not ok -2".
     */
    public int fetchStatus(String service, String regId) throws HttpIOException {
        if (regId == null) return -1;
        StringBuilder b = new StringBuilder("method");
        b.append("=status");
        WeatherProxyClient.appendParam(b, "id", regId + "_" + service);
        WeatherProxyClient.appendParam(b, "seed", getSeed());
        HttpClient.HttpResponse r = HttpClient.sendRequest("https://api.example/RainProxy/SevereWeatherProxy?", context, b, context.getPackageName(), NotificationHelper.getChannelId(context));
        int res;
        if (r == null) res = -2;
        else res = r.getStatusCode();
        if (res != HttpURLConnection.HTTP_OK) {
            throw new HttpIOException("not ok " + res, null, res);
        }
        String resp = r.getBody();
        return parseRegistrationStatus(resp);
    }
    @Override
    public boolean allLocationsValid() {
        // Valid only if every location's computed delay is 0; the loop stops at the first nonzero
        // one, and an empty id list counts as valid.
        final String[] locationIds = LocationUtils.getLocationIds(context);
        boolean registrationValid = true;
        for (String locationId : locationIds) {
            registrationValid = registrationValid && BackgroundCheckScheduler.computeDelayMinutes(context, locationId) == 0;
            if (!registrationValid) break;
        }
        return registrationValid;
    }
    @Override
    public int calculateNotificationRadius(boolean foreground, final int radiusMax, final double[] coordsNew, final double[] coordsOld, StringBuilder msg) {
        RegionDatabase database = new RegionDatabase(context);
        final WarningStore warningStore = new WarningStore(context);
        try {
            final Set<String> finalRegionsNew = new HashSet<>();
            final Set<String> finalRegionsOld = new HashSet<>();
            database.open();
            warningStore.openDatabase();
            final Set<String> regionsAtNew = new HashSet<>();
            final Set<String> regionsAtOld = new HashSet<>();
            // Bounding boxes on levels 6 through 10 give coarse candidate regions for each point.
            for (int l = 6; l <= 10; ++l) {
                final List<GeoBounds> zoomBounds = database.getBoundsByZoom(l);
                for (int j = 0; j < zoomBounds.size(); ++j) {
                    final GeoBounds region = zoomBounds.get(j);
                    if (region.contains(coordsNew)) regionsAtNew.add(region.getName());
                    if (region.contains(coordsOld)) regionsAtOld.add(region.getName());
                }
            }
            // The union lets each candidate region be resolved against the cache only once.
            final Set<String> regionIds = new HashSet<String>(regionsAtNew);
            regionIds.addAll(regionsAtOld);
            final CacheManager cache = CacheManager.getInstance(context);
            boolean cacheExists = false;
            for (final String regionId : regionIds) {
                boolean found = false;
                // Levels are tried from 10 down to 6, and the first file that reads successfully
                // ends the search through the break below.
                for (int i = 10; i >= 6; --i) {
                    final File folder = cache.getRegionDir(i);
                    // cacheExists stays true once any level folder has CSV files, for all later
                    // regions too; until then every level is skipped.
                    cacheExists = cacheExists || RegionLoader.hasCsvFiles(folder);
                    if (!cacheExists) continue;
                    final Set<String> wanted = new HashSet<>(1);
                    wanted.add(regionId);
                    final File[] files = RegionLoader.listRegionFiles(folder, wanted);
                    if (files == null) continue;
                    if (files.length <= 0) continue;
                    try {
                        // Only the first file that matches the region id is read.
                        final RegionData regionData = RegionLoader.readRegion(context, new FileInputStream(files[0]), files[0].getName(), i, files[0].length(), files[0]);
                        if (regionData == null) {
                            // an unreadable cached region still counts as handled; the next level is tried
                            found = true;
                            continue;
                        }
                        final Path path = RegionLoader.buildPath(regionData);
                        if (path == null)
                            throw new NullPointerException("path == null");
                        // A point counts for the region if it lies inside the outline or, failing
                        // that, within the level's zoom radius of it.
                        if (path.contains(coordsNew[0], coordsNew[1])) {
                            finalRegionsNew.add(regionData.getRegionId());
                        } else if (RegionLoader.isWithinZoomRadius(regionData, coordsNew, i)) {
                            finalRegionsNew.add(regionData.getRegionId());
                        }
                        if (path.contains(coordsOld[0], coordsOld[1])) {
                            finalRegionsOld.add(regionData.getRegionId());
                        } else if (RegionLoader.isWithinZoomRadius(regionData, coordsOld, i)) {
                            finalRegionsOld.add(regionData.getRegionId());
                        }
                        found = true;
                        break;
                    } catch (IOException e) {
                        ErrorReporter.getInstance().logError(e);
                        Log.w("Unwetter", "error in " + files[0]);
                        found = true;
                    }
                }
                // With no usable cached file at any level, plain bounding-box membership decides.
                if (!found) {
                    if (regionsAtNew.contains(regionId)) {
                        finalRegionsNew.add(regionId);
                    }
                    if (regionsAtOld.contains(regionId)) {
                        finalRegionsOld.add(regionId);
                    }
                }
            }
            // Warning polygons are queried with the second coordinate first, and every region they
            // return is added.
            for (RegionData warning : warningStore.getWarningPolygons(coordsNew[1], coordsNew[0])) {
                finalRegionsNew.add(warning.getRegionId());
            }
            for (RegionData warning : warningStore.getWarningPolygons(coordsOld[1], coordsOld[0])) {
                finalRegionsOld.add(warning.getRegionId());
            }
            msg.append("cacheExists ").append(cacheExists).append(" finalRegionsNew ").append(finalRegionsNew).append(" finalRegionsOld ").append(finalRegionsOld).append("\n");
            // Without any cache, differing region sets are ignored and the decision rests on
            // distance alone.
            if (cacheExists && !finalRegionsNew.equals(finalRegionsOld)) {
                return 1;
            }
            final double distance = GeoMath.distance(coordsNew, coordsOld);
            // The distance is scaled by 1000 into the meter value that is compared with the
            // thresholds below.
            final double distanceMeters = distance * 1000.0;
            if (distanceMeters <= 0) {
                ErrorReporter.getInstance().logError(new IllegalStateException("distanceInM <= 0 " + distanceMeters));
                msg.append("distance <= 0 ").append(distanceMeters);
                return 1;
            }
            final double thres;
            // The move threshold is 350 m in the foreground and 1750 m in the background.
            if (foreground) {
                msg.append("foreground && ");
                thres = 350;
            } else {
                msg.append("!foreground && ");
                thres = 1750;
            }
            int radiusMeters;
            if (distanceMeters < thres) {
                msg.append("distance small ").append(distanceMeters);
                radiusMeters = -1;
            } else {
                msg.append("distance big ").append(distanceMeters);
                // The radius shrinks linearly and reaches 0 at five times the threshold. For
                // example, in the foreground with radiusMax 1000 and 700 m moved, 1000 -
                // 700*1000/1750 = 600. At 1750 m or more it is clamped to 1.
                int radius = (int) Math.round(radiusMax - distanceMeters * radiusMax / (thres * 5));
                if (radius < 1) radius = 1;
                else if (radius > radiusMax) radius = radiusMax;
                radiusMeters = radius;
            }
            return radiusMeters;
        } finally {
            // Both stores are closed even when opening or reading throws.
            database.close();
            warningStore.close();
        }
    }
    @Override
    public int submitRegistration(String pushServiceChannel, double longitude, double latitude, StringBuilder params, boolean register) throws HttpIOException {
        // The caller's builder is copied, so verify, lat and lon are not added to it, and
        // onRegistered receives the request without them.
        String request = params.toString();
        StringBuilder p = new StringBuilder(request);
        if (register) {
            WeatherProxyClient.appendParam(p, "verify", "1");
        }
        WeatherProxyClient.appendParam(p, "lat", Double.toString(latitude));
        WeatherProxyClient.appendParam(p, "lon", Double.toString(longitude));
        HttpClient.HttpResponse r = HttpClient.sendRequest("https://api.example/RainProxy/SevereWeatherProxy?", context, p, context.getPackageName(), NotificationHelper.getChannelId(context));
        int res;
        // A missing response is reported as -2. Only HTTP 200 triggers onRegistered.
        if (r == null) res = -2;
        else res = r.getStatusCode();
        if (res == HttpURLConnection.HTTP_OK) {
            if (register) {
                final String receivedRegId = r.getBody();
                // When registering, the body must be a number: a null body skips saving, while
                // non-numeric text throws before onRegistered runs.
                int verificationStatus = parseRegistrationStatus(receivedRegId);
                if (verificationStatus != -1) {
                    saveVerificationStatus(verificationStatus);
                }
            }
            onRegistered(pushServiceChannel, request, longitude, latitude);
        }
        return res;
    }
    @Override
    public boolean submitDeregistration(String pushServiceChannel, StringBuilder params) {
        String request = params.toString();
        // The params are sent unchanged. The result is true only on HTTP 200, and only then is
        // onUnregistered called.
        HttpClient.HttpResponse r = HttpClient.sendRequest("https://api.example/RainProxy/SevereWeatherProxy?", context, params, context.getPackageName(), NotificationHelper.getChannelId(context));
        boolean unregOk;
        if (r != null && r.getStatusCode() == HttpURLConnection.HTTP_OK) unregOk = true;
        else unregOk = false;
        if (unregOk) onUnregistered(pushServiceChannel, request);
        return unregOk;
    }
    @Override
    public String getRegIdKey() {
        return "registration_id";
    }
    @Override
    public String getPreviousRegIdKey() {
        return "regId_previous";
    }
    @Override
    public StringBuilder buildRegistrationRequest(String fcmProjectSenderId, String regId, String oldRegId, int mode) {
        final StringBuilder params = new StringBuilder();
        // Ids are "<regId>_<senderId>". For example, regId "a", oldRegId "b" and sender "9" give
        // id "a_9" and oid "b_9". oid stays null when the old id is missing or equal to the new
        // one.
        final String locId = regId + "_" + fcmProjectSenderId;
        final String oldLocId;
        if (oldRegId != null && (regId == null || !regId.equals(oldRegId))) {
            oldLocId = oldRegId + "_" + fcmProjectSenderId;
        } else oldLocId = null;
        // Mode 0 builds a minimal unregister request; any other mode builds createOrUpdate with
        // the time zone and language settings added.
        if (mode != 0) {
            params.append("method=createOrUpdate");
            WeatherProxyClient.appendParam(params, "m", Integer.toString(mode));
            WeatherProxyClient.appendParam(params, "id", locId);
            WeatherProxyClient.appendParam(params, "oid", oldLocId);
            WeatherProxyClient.appendParam(params, "timeZone", TimeZone.getDefault().getID());
            WeatherProxyClient.appendParam(params, "lang", context.getString(R.string.language));
            WeatherProxyClient.appendParam(params, "langs", AppUtils.getLanguages());
        } else {
            params.append("method=unregister");
            WeatherProxyClient.appendParam(params, "m", Integer.toString(mode));
            WeatherProxyClient.appendParam(params, "id", locId);
            WeatherProxyClient.appendParam(params, "oid", oldLocId);
        }
        return params;
    }
}
