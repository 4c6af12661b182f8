/*
 * Talks to a remote weather proxy over HTTP POST. It fetches the provider list, warnings as
 * deflated JSON, and region data as zip archives unpacked into a cache. Fetch methods build a
 * form-encoded body with appendParam, carrying a hashed channel id plus app, device and language
 * details. postRequest opens the connection and sends that body, and the caller then reads status
 * and body. The two warning fetchers and downloadRegionMap each run the same two-attempt loop with
 * jittered, doubling backoff, logging error bodies through readServerStream. An optional
 * ConnectionHolder lets another thread disconnect the connection an attempt is currently using.
 */
package unnamed;

import de.syrero.unwetter.gm.R;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import de.syrero.android.core.util.HttpIOException;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterOutputStream;
import java.util.zip.ZipInputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only static helpers; the one shared piece of state is the random field used for retry
 * jitter.
 */
public final class WeatherProxyClient {
    /**
     * Shared by all calls; supplies the 0 to 999 ms jitter added to the 2000 ms base retry delay.
     */
    public static final Random random = new Random();

    /**
     * Appends "&name=value" with the value URL-encoded, so the buffer must already hold a first
     * parameter. A null value appends nothing, which lets callers pass optional fields straight
     * through. For example, name "lat" with value "52.5" adds "&lat=52.5".
     */
    public static void appendParam(StringBuilder buf, String name, String value) {
        if (value != null) {
            try {
                buf.append('&');
                buf.append(name);
                buf.append('=');
                buf.append(URLEncoder.encode(value, "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                buf.append('&');
                buf.append(name);
                buf.append('=');
                buf.append(URLEncoder.encode(value));
            }
        }
    }

    /**
     * Returns the installed package's versionName, or "unknown" when the package manager cannot
     * find this app's own package. The result is sent both as a form field and as the AppVersion
     * header.
     */
    public static String getAppVersion(Context context) {
        try {
            PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);

            return pi.versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return "unknown";
    }

    /**
     * Rewrites the URL through HttpClient.resolveUrl first, then picks the proxy. The system proxy
     * is skipped via Proxy.NO_PROXY only when shouldBypassProxy is true and the resolved URL
     * starts with "https"; every other case uses default proxy selection.
     */
    public static HttpURLConnection openConnection(Context context, String url) throws IOException {
        url = HttpClient.resolveUrl(url);
        if (!AppUtils.shouldBypassProxy(context))
            return (HttpURLConnection) new URL(url).openConnection();
        else if (url.startsWith("https"))
            return (HttpURLConnection) new URL(url).openConnection(Proxy.NO_PROXY);
        else
            return (HttpURLConnection) new URL(url).openConnection();
    }

    /**
     * Downloads the provider list for the device language and imports it into a ProviderStore,
     * returning true only after the import finishes. A null response, any status other than 200,
     * or an exception during open or import yields false. Exceptions are logged and reported to
     * ErrorReporter.
     */
    @SuppressWarnings("resource")
    public static boolean fetchProviders(Context context) {

        StringBuilder buf = new StringBuilder("action=getProvidersU");
        buf.append("&lang=");
        buf.append(Locale.getDefault().getLanguage());

        // Goes through HttpClient.sendRequest with the package name and channel id, so none of the
        // retry logic below applies to this call.
        HttpClient.HttpResponse response = HttpClient.sendRequest("https://www.weather-proxy.example/RainProxy/api", context, buf, context.getPackageName(), NotificationHelper.getChannelId(context));
        if (response != null) {
            if (response.getStatusCode() == 200) {
                ProviderStore store = new ProviderStore(context);

                try {
                    store.open();
                    store.importProviders(response.getBody(), 0);

                    return true;
                } catch (Exception e) {
                    Log.w("Unwetter", "getProviders", e);
                    ErrorReporter.getInstance().logError(e);

                } finally {
                    // Runs after the return true as well, so a successful import still closes the
                    // store.
                    store.close();
                }
            }
        }

        return false;
    }

    /**
     * Posts a getRegionWarningsZip2 request for the given coordinates and region ids and returns
     * the inflated JSON body. Returns null on a 204 or when the thread is interrupted before an
     * attempt. Also returns null when both attempts produced text that does not parse as JSON.
     * Otherwise it throws the last IOException once the attempts are used up.
     */
    public static JSONObject fetchRegionWarnings(Context context, String lat, String lon, String regions,
                                           String externalIds, String existingWarningRegions,
                                           String endlessWarnings, ConnectionHolder holder) throws IOException {
        String uuid = NotificationHelper.getChannelId(context);

        // The channel id is hashed before it is sent as the seed parameter.
        uuid = StringHasher.hash(uuid);

        StringBuilder buf = new StringBuilder("method");

        buf.append("=getRegionWarningsZip2");
        appendParam(buf, "seed", uuid);
        appendParam(buf, "lat", lat);
        appendParam(buf, "lon", lon);
        appendParam(buf, "regions", regions);
        if (externalIds != null) {
            appendParam(buf, "externalIds", externalIds);
        }
        if (existingWarningRegions != null) {
            String data;
            // The region list is deflated, then turned into text by StringHasher.encode so the
            // compressed bytes can travel as a form value; appendParam URL-encodes that text
            // again.
            byte[] dataArray = deflate(existingWarningRegions);
            data = StringHasher.encode(dataArray);
            appendParam(buf, "existingWarningRegions", data);
        }
        if (endlessWarnings != null) {
            appendParam(buf, "endlessWarnings", endlessWarnings);
        }

        String appVersion = getAppVersion(context);
        appendParam(buf, "version", appVersion);
        appendParam(buf, "android", Build.VERSION.RELEASE);
        appendParam(buf, "model", Build.MODEL);
        appendParam(buf, "lang", context.getString(R.string.short_language));
        appendParam(buf, "langs", AppUtils.getLanguages());

        // The first delay is 2000 to 2999 ms, and finally doubles it after every attempt, e.g.
        // 2500 becomes 5000. With two tries only the first failure ever sleeps, because the second
        // failure rethrows.
        long sleep = 2000 + random.nextInt(1000);

        final int tries = 2;

        // Each attempt resends the same body built above.
        for (int i = 1; i <= tries; i++) {
            if (Thread.currentThread().isInterrupted())
                break;

            InputStream is = null;

            HttpURLConnection conn = null;

            int status = 0;
            try {
                conn = postForm(context, "https://www.weather-proxy.example/RainProxy/SevereWeatherProxy?", buf.toString(),
                        appVersion);

                // Registered only after postForm has sent the body, so cancel() can reach the
                // connection while the status and body are awaited but not during connect or
                // upload.
                if (holder != null)
                    holder.setConnection(conn);

                // Waits for the response headers. If this throws, status stays 0, which the catch
                // uses to decide whether to query it again.
                status = conn.getResponseCode();

                // A 204 has no body to parse; the holder is cleared here, and again in finally.
                if (status == HttpURLConnection.HTTP_NO_CONTENT) {
                    if (holder != null)
                        holder.setConnection(null);
                    return null;
                }

                // 503 and 400 become an HttpIOException carrying the status; other error statuses
                // surface when getInputStream throws.
                if (status == HttpURLConnection.HTTP_UNAVAILABLE || status == HttpURLConnection.HTTP_BAD_REQUEST)
                    throw new HttpIOException("not successful", null, status);

                is = conn.getInputStream();

                // Buffers the whole body in memory in 16 KiB chunks until read reports end of
                // stream.
                byte[] buffer = new byte[16384];

                ByteArrayOutputStream stream = new ByteArrayOutputStream();

                int l;

                while ((l = is.read(buffer)) > 0)
                    stream.write(buffer, 0, l);

                buffer = stream.toByteArray();

                stream.flush();
                stream.close();

                if (buffer != null) {
                    JSONObject result;
                    String s = null;
                    try {
                        // The body is zlib data wrapping UTF-8 JSON. A corrupt stream makes
                        // inflate throw an IOException, which goes to the catch below and is
                        // retried after the sleep.
                        s = inflate(buffer);
                        result = new JSONObject(s);

                        return result;
                    } catch (JSONException je) {
                        // A parse failure jumps straight to the next attempt and skips the sleep
                        // in the IOException catch. The finally block still clears the holder and
                        // doubles the delay.
                        Log.e("Unwetter", "Exception occured when parsing warning as JSON: " + s, je);
                        // try again without waiting
                        continue;
                    }
                }

                return null;
            } catch (IOException ioe) {
                // If the failure came before the status was read, one more getResponseCode call
                // recovers it for the log. A second failure there is ignored, and status stays 0.
                if (status == 0) {
                    try {
                        if (conn != null)
                            status = conn.getResponseCode();
                    } catch (IOException e2) {
                    }
                }

                // Drains and logs the error body when the connection has one; the returned text is
                // not used here.
                readServerStream(status, conn == null ? null : conn.getErrorStream());

                // Rethrows on the last attempt. It also rethrows at once on an interrupted I/O,
                // except SocketTimeoutException, a subclass of InterruptedIOException that is
                // still retried.
                if (i == tries || (ioe instanceof InterruptedIOException && !(ioe instanceof SocketTimeoutException)))
                    throw ioe;

                try {
                    if (!Thread.currentThread().isInterrupted())
                        Thread.sleep(sleep);
                } catch (InterruptedException e1) {
                    // Thread.sleep clears the interrupt flag on InterruptedException, so it is set
                    // again for callers, and the original failure is rethrown instead of retrying.
                    Thread.currentThread().interrupt();

                    // stop retry loop
                    throw ioe;
                }
            } finally {
                // Closes the body stream on every exit, including the early returns inside try.
                if (is != null) {
                    try {
                        is.close();
                    } catch (Throwable t) {
                    }
                }

                if (holder != null)
                    holder.setConnection(null);

                sleep = sleep * 2;
            }
        }

        return null;
    }

    /**
     * Posts an already built form body to the regions endpoint and returns the map that
     * CacheManager.extractZip produces from the zip response, which it unpacks into cacheDir.
     * Returns null when an interrupt is seen right after the status arrives. Any exception,
     * including one from extractZip, goes through the retry path, unlike the warning fetchers,
     * which catch only IOException.
     */
    public static Map<String, byte[]> downloadRegionMap(Context context, File cacheDir, StringBuilder buf, String appVersion, ConnectionHolder holder) throws IOException {
        // Stays empty unless an attempt extracts data. A 204, or an interrupt before the first
        // attempt, therefore returns an empty map rather than null.
        Map<String, byte[]> result = new HashMap<String, byte[]>();

        long sleep = 2000 + random.nextInt(1000);

        final int tries = 2;

        for (int i = 1; i <= tries; i++) {
            if (Thread.currentThread().isInterrupted())
                break;

            ZipInputStream is = null;

            HttpURLConnection conn = null;

            int status = 0;
            try {
                conn = postForm(context, "https://www.weather-proxy.example/RainProxy/SevereWeatherRegionsProxy?", buf.toString(), appVersion);

                if (holder != null)
                    holder.setConnection(conn);

                status = conn.getResponseCode();

                // An interrupt during the wait for the response ends the call with null, without
                // reading the body.
                if (Thread.currentThread().isInterrupted())
                    return null;

                if (status == HttpURLConnection.HTTP_NO_CONTENT) {
                    if (holder != null)
                        holder.setConnection(null);
                    return result;
                }

                if (status == HttpURLConnection.HTTP_UNAVAILABLE || status == HttpURLConnection.HTTP_BAD_REQUEST)
                    throw new HttpIOException("not successful", null, status);

                is = new ZipInputStream(new BufferedInputStream(conn.getInputStream()));

                Map<String, byte[]> data = CacheManager.getInstance(context).extractZip(cacheDir, is);

                result.putAll(data);

                // The stream is closed and the holder cleared before break; finally repeats both,
                // and closing an already closed stream has no further effect.
                try {
                    is.close();
                } catch (IOException e2) {
                }

                if (holder != null)
                    holder.setConnection(null);

                // Leaves the loop after the first successful extraction, so the second attempt
                // does not run.
                break;
            } catch (Exception e) {
                if (status == 0) {
                    try {
                        if (conn != null)
                            status = conn.getResponseCode();
                    } catch (IOException e2) {
                    }
                }

                // The error body text is kept this time, so it can be added to the exception
                // below.
                String content = readServerStream(status, conn == null ? null : conn.getErrorStream());

                // HttpURLConnection.getInputStream throws FileNotFoundException for a 404 or 410.
                // That exception is wrapped in an IOException naming the Server header and the
                // error body.
                if (e instanceof FileNotFoundException)
                    e = new IOException(
                            "server " + (conn == null ? null : conn.getHeaderField("server")) + " " + content, e);

                // The same rethrow rule as the warning fetchers. Non-IOException failures, such as
                // runtime errors from extraction, are wrapped so the method only ever throws
                // IOException.
                if (i == tries || (e instanceof InterruptedIOException && !(e instanceof SocketTimeoutException)))
                    if (e instanceof IOException)
                        throw (IOException) e;
                    else
                        throw new IOException(e);

                try {
                    if (!Thread.currentThread().isInterrupted())
                        Thread.sleep(sleep);
                } catch (InterruptedException e1) {
                    Thread.currentThread().interrupt();

                    // stop retry loop
                    if (e instanceof IOException)
                        throw (IOException) e;
                    else
                        throw new IOException(e);
                }
            } finally {
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException t) {
                    }
                }

                if (holder != null)
                    holder.setConnection(null);

                sleep = sleep * 2;
            }
        }

        // Logs when the thread's interrupt flag is set here; the result map is returned either
        // way.
        if (Thread.currentThread().isInterrupted())
            Log.w("secs", "return4");

        return result;
    }

    /**
     * Follows the same request and retry flow as fetchRegionWarnings, but for an area given by
     * lat, lon, height and width, using method getWarningsZip2 and no region ids.
     */
    public static JSONObject fetchWarnings(Context context, String lat, String lon, String height, String width,
                                     String existingWarningRegions, String endlessWarnings, ConnectionHolder holder) throws IOException {
        String uuid = NotificationHelper.getChannelId(context);

        uuid = StringHasher.hash(uuid);

        StringBuilder buf = new StringBuilder("method");

        buf.append("=getWarningsZip2");
        appendParam(buf, "seed", uuid);
        appendParam(buf, "lat", lat);
        appendParam(buf, "lon", lon);
        appendParam(buf, "height", height);
        appendParam(buf, "width", width);
        if (existingWarningRegions != null) {
            String data;
            byte[] dataArray = deflate(existingWarningRegions);
            data = StringHasher.encode(dataArray);
            appendParam(buf, "existingWarningRegions", data);
        }
        if (endlessWarnings != null) {
            appendParam(buf, "endlessWarnings", endlessWarnings);
        }

        String appVersion = getAppVersion(context);
        appendParam(buf, "version", appVersion);
        appendParam(buf, "android", Build.VERSION.RELEASE);
        appendParam(buf, "model", Build.MODEL);
        appendParam(buf, "lang", context.getString(R.string.short_language));
        appendParam(buf, "langs", AppUtils.getLanguages());

        // Same backoff as the region variant: a jittered 2000 to 2999 ms first delay, doubled in
        // finally, and only used between the two attempts.
        long sleep = 2000 + random.nextInt(1000);

        final int tries = 2;

        for (int i = 1; i <= tries; i++) {
            if (Thread.currentThread().isInterrupted())
                break;

            InputStream is = null;

            HttpURLConnection conn = null;

            int status = 0;
            try {
                conn = postForm(context, "https://www.weather-proxy.example/RainProxy/SevereWeatherProxy?", buf.toString(),
                        appVersion);

                if (holder != null)
                    holder.setConnection(conn);

                status = conn.getResponseCode();

                // 204 returns null, just as with region warnings.
                if (status == HttpURLConnection.HTTP_NO_CONTENT) {
                    if (holder != null)
                        holder.setConnection(null);
                    return null;
                }

                if (status == HttpURLConnection.HTTP_UNAVAILABLE || status == HttpURLConnection.HTTP_BAD_REQUEST)
                    throw new HttpIOException("not successful", null, status);

                is = conn.getInputStream();

                byte[] buffer = new byte[16384];

                ByteArrayOutputStream stream = new ByteArrayOutputStream();

                int l;

                while ((l = is.read(buffer)) > 0)
                    stream.write(buffer, 0, l);

                buffer = stream.toByteArray();

                stream.flush();
                stream.close();

                if (buffer != null) {
                    JSONObject result;
                    String s = null;
                    try {
                        s = inflate(buffer);
                        result = new JSONObject(s);

                        return result;
                    } catch (JSONException je) {
                        Log.e("Unwetter", "Exception occured when parsing warning as JSON: " + s, je);
                        // try again without waiting
                        continue;
                    }
                }

                return null;
            } catch (IOException ioe) {
                if (status == 0) {
                    try {
                        if (conn != null)
                            status = conn.getResponseCode();
                    } catch (IOException e2) {
                    }
                }

                readServerStream(status, conn == null ? null : conn.getErrorStream());

                // Last-attempt and non-timeout interrupt failures propagate to the caller.
                if (i == tries || (ioe instanceof InterruptedIOException && !(ioe instanceof SocketTimeoutException)))
                    throw ioe;

                try {
                    if (!Thread.currentThread().isInterrupted())
                        Thread.sleep(sleep);
                } catch (InterruptedException e1) {
                    Thread.currentThread().interrupt();

                    // stop retry loop
                    throw ioe;
                }
            } finally {
                if (is != null) {
                    try {
                        is.close();
                    } catch (Throwable t) {
                    }
                }

                if (holder != null)
                    holder.setConnection(null);

                sleep = sleep * 2;
            }
        }

        return null;
    }

    /**
     * Reads the whole error stream, logs it together with the status, and returns the text decoded
     * with the platform default charset. Returns null for a null stream, or when reading throws
     * IOException or IllegalStateException. The stream is closed in every case once it has been
     * wrapped.
     */
    public static String readServerStream(int status, InputStream stream) throws IOException {
        if (stream == null)
            return null;

        BufferedInputStream bis = new BufferedInputStream(stream);

        String content = null;

        try {
            byte[] data = new byte[0];
            byte[] buffer = new byte[8192];
            int l;
            // Each chunk grows the array by copying, e.g. 8192 bytes then 16384 bytes. Only -1
            // ends the loop; a read of zero bytes keeps it going.
            while ((l = bis.read(buffer)) >= 0) {
                byte[] dataNew = new byte[data.length + l];
                System.arraycopy(data, 0, dataNew, 0, data.length);

                System.arraycopy(buffer, 0, dataNew, data.length, l);

                data = dataNew;
            }

            content = new String(data);
            Log.w("Unwetter", "Error when reading server stream: status = " + status + " content = " + content);
        } catch (IllegalStateException e) {
            return null;
        } catch (IOException e) {
            return null;
        } finally {
            try {
                bis.close();
            } catch (IOException e) {
            }
        }

        return content;
    }

    /**
     * Requests getExactRegions for the given region ids at one zoom level, unpacking into the
     * directory CacheManager returns for that zoom. No holder is passed, so this download cannot
     * be cancelled through a ConnectionHolder.
     */
    @SuppressWarnings("UnusedReturnValue")
    public static Map<String, byte[]> fetchExactRegions(Context context, String regions,
                                                        int zoomLevel) throws IOException {
        String uuid = NotificationHelper.getChannelId(context);

        uuid = StringHasher.hash(uuid);

        StringBuilder buf = new StringBuilder("method");

        buf.append("=getExactRegions");
        appendParam(buf, "seed", uuid);
        appendParam(buf, "zoomLevel", String.valueOf(zoomLevel));
        appendParam(buf, "regions", regions);

        String appVersion = getAppVersion(context);
        appendParam(buf, "version", appVersion);
        appendParam(buf, "android", Build.VERSION.RELEASE);
        appendParam(buf, "model", Build.MODEL);
        appendParam(buf, "lang", context.getString(R.string.short_language));
        appendParam(buf, "langs", AppUtils.getLanguages());

        return downloadRegionMap(context, CacheManager.getInstance(context).getRegionDir(zoomLevel), buf, appVersion, null);
    }

    /**
     * Builds a body with no method parameter, starting directly with seed, and posts it to the
     * regions endpoint. existingRegions is sent as given, not deflated like
     * existingWarningRegions. The caller supplies cacheDir and may pass a holder for cancellation.
     */
    public static Map<String, byte[]> fetchRegions(Context context, String lat, String lon, String height, String width,
                                                   String existingRegions, String zoomLevel, File cacheDir, ConnectionHolder holder) throws IOException {
        String uuid = NotificationHelper.getChannelId(context);

        uuid = StringHasher.hash(uuid);

        // The first parameter is written by hand because appendParam always prefixes '&', which
        // would leave a leading '&' in the body.
        StringBuilder buf = new StringBuilder("seed");
        buf.append('=');
        try {
            buf.append(URLEncoder.encode(uuid, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            buf.append(URLEncoder.encode(uuid));
        }

        appendParam(buf, "lat", lat);
        appendParam(buf, "lon", lon);
        appendParam(buf, "height", height);
        appendParam(buf, "width", width);
        if (existingRegions != null)
            appendParam(buf, "existingRegions", existingRegions);
        appendParam(buf, "zoomLevel", zoomLevel);

        String appVersion = getAppVersion(context);
        appendParam(buf, "version", appVersion);
        appendParam(buf, "android", Build.VERSION.RELEASE);
        appendParam(buf, "model", Build.MODEL);
        appendParam(buf, "lang", context.getString(R.string.short_language));
        appendParam(buf, "langs", AppUtils.getLanguages());

        return downloadRegionMap(context, cacheDir, buf, appVersion, holder);
    }

    /**
     * Requests getSpecificRegions around one coordinate at a zoom level, unpacking into that
     * zoom's region directory. Like fetchExactRegions, it passes no holder.
     */
    @SuppressWarnings("UnusedReturnValue")
    public static Map<String, byte[]> fetchSpecificRegions(Context context, String lat, String lon, int zoomLevel)
            throws IOException {
        String uuid = NotificationHelper.getChannelId(context);

        uuid = StringHasher.hash(uuid);

        StringBuilder buf = new StringBuilder("method");

        buf.append("=getSpecificRegions");
        appendParam(buf, "seed", uuid);
        appendParam(buf, "zoomLevel", String.valueOf(zoomLevel));
        appendParam(buf, "lat", lat);
        appendParam(buf, "lon", lon);

        String appVersion = getAppVersion(context);
        appendParam(buf, "version", appVersion);
        appendParam(buf, "android", Build.VERSION.RELEASE);
        appendParam(buf, "model", Build.MODEL);
        appendParam(buf, "lang", context.getString(R.string.short_language));
        appendParam(buf, "langs", AppUtils.getLanguages());

        return downloadRegionMap(context, CacheManager.getInstance(context).getRegionDir(zoomLevel), buf, appVersion, null);
    }

    /**
     * Sends the body as an application/x-www-form-urlencoded POST, which every fetch method here
     * uses.
     */
    public static HttpURLConnection postForm(Context context, String urlSpec, String data, String appVersion) throws IOException {
        return postRequest(context, urlSpec, "application/x-www-form-urlencoded", data, appVersion);
    }

    /**
     * Opens the connection, sets timeouts and headers, and writes the body, returning before any
     * response is read; callers then query the status and streams. A null URL or body goes to
     * ArgumentChecker.fail, and null is returned if that call returns.
     */
    public static HttpURLConnection postRequest(Context context, String urlSpec, String contentType, String data, String appVersion) throws IOException {
        if (urlSpec == null || data == null) {
            ArgumentChecker.fail("arguments cannot be null");

            return null;
        }

        // Content-Length counts UTF-8 bytes, not characters; for example "ä" is one char but two
        // bytes.
        byte[] bytedata = data.getBytes("UTF-8");

        HttpURLConnection conn = openConnection(context, urlSpec);

        // Allows 15 s to connect and 30 s per read. Exceeding either raises
        // SocketTimeoutException, which the fetch loops retry.
        conn.setConnectTimeout(15000);
        conn.setReadTimeout(30000);

        conn.setRequestMethod("POST");

        conn.setRequestProperty("Content-Type",
                contentType);
        conn.setRequestProperty("Content-Length", "" + bytedata.length);
        // Header values are URL-encoded, so version strings or model names with spaces or
        // non-ASCII characters stay valid header text.
        conn.setRequestProperty("AppVersion", URLEncoder.encode(appVersion, "UTF-8"));
        conn.setRequestProperty("Android", URLEncoder.encode(Build.VERSION.RELEASE, "UTF-8"));
        conn.setRequestProperty("Model", URLEncoder.encode(Build.MODEL, "UTF-8"));

        conn.setUseCaches(false);

        conn.setDoInput(true);
        conn.setDoOutput(true);

        conn.connect();

        // Send request
        OutputStream os = new BufferedOutputStream(conn.getOutputStream());

        // The output stream is closed even when the write throws; the write's exception still
        // propagates, while a failing close is ignored.
        try {
            os.write(bytedata);
            os.flush();
        } finally {
            try {
                os.close();
            } catch (IOException e) {
            }
        }

        return conn;
    }

    /**
     * Decompresses zlib data in one pass and decodes the result as UTF-8. The output buffer starts
     * at the compressed size and grows as needed.
     */
    public static String inflate(byte[] compressedData) throws IOException {
        ByteArrayOutputStream byteOut = new ByteArrayOutputStream(compressedData.length);
        InflaterOutputStream iout = null;
        try {
            iout = new InflaterOutputStream(byteOut);
            iout.write(compressedData);
            iout.flush();
            // Closing finishes inflation and flushes the remaining output into byteOut, so
            // toByteArray must come after it. The close in finally covers a write that throws.
            iout.close();
            byte[] data = byteOut.toByteArray();
            return new String(data, "UTF-8");
        } finally {
            if (iout != null) {
                try {
                    iout.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * Compresses the UTF-8 bytes of data in zlib format; inflate reverses this.
     */
    public static byte[] deflate(String data) throws IOException {
        ByteArrayOutputStream byteOut = new ByteArrayOutputStream(data.length());
        DeflaterOutputStream dout = null;
        try {
            dout = new DeflaterOutputStream(byteOut);
            dout.write(data.getBytes("UTF-8"));
            dout.flush();
            // close finishes the deflate stream and writes its trailer; reading byteOut before
            // this would yield incomplete data.
            dout.close();
            return byteOut.toByteArray();
        } finally {
            if (dout != null) {
                try {
                    dout.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * Util class to cancel an HTTP connection.
     */
    public static class ConnectionHolder {
        /**
         * Guards connection, so cancel and setConnection called from different threads see the
         * same value.
         */
        public Object lock = new Object();

        public HttpURLConnection connection;

        /**
         * Disconnects the currently registered connection from another thread. It does nothing
         * when none is registered, as between attempts, and any error from disconnect is
         * swallowed.
         */
        public void cancel() {
            synchronized (lock) {
                if (connection != null) {
                    try {
                        Log.w("Unwetter", "disconnect");
                        connection.disconnect();
                    } catch (Throwable t) {
                    }
                }
            }
        }

        /**
         * The fetch methods register the live connection after sending and reset it to null when
         * an attempt ends.
         */
        public void setConnection(HttpURLConnection connection) {
            synchronized (lock) {
                this.connection = connection;
            }
        }
    }
}
