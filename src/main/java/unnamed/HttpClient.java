/*
 * Sends the app's HTTP requests over HttpURLConnection. resolveUrl first swaps a known backend
 * host for the server named in a system property; post then sends a form body and request a plain
 * GET, both with 15 s connect and 30 s read timeouts, reading the whole reply, error replies
 * included, into an HttpResponse. sendRequest wraps post and turns failure into null, shouldReport
 * sorts failures into reportable or not, and isUpToDate compares the installed version code with
 * the number the server returns.
 */
package unnamed;

import android.content.Context;
import android.os.Build;

import de.syrero.android.core.util.HttpIOException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;
import java.util.Map;

/**
 * Every request of the app goes through here. The system property {@value #SERVER_PROPERTY}
 * ("http://127.0.0.1:8080", say) points the app's backend hosts at another server; without it the
 * URLs stand as written.
 */
public final class HttpClient {

    public static final String SERVER_PROPERTY = "unwetter.server";

    /**
     * Tried in order against the start of a URL; URLs on any other host never change.
     */
    private static final String[] HOSTS = {
            "https://www.weather-proxy.example", "https://api.server.example", "https://api.example",
            "https://www.weather.example"
    };

    /** The URL the request really goes to: a backend host swapped for the configured server. */
    public static String resolveUrl(String url) {
        String server = System.getProperty(SERVER_PROPERTY);
        // An unset or empty property leaves every URL unchanged.
        if (server == null || server.isEmpty()) {
            return url;
        }
        for (String host : HOSTS) {
            // The "/" test keeps a host whose name only begins with a listed one from matching.
            // Example: with the property set to S, a listed host followed by "/a?b=1" becomes S
            // followed by "/a?b=1", path and query kept.
            if (url.equals(host) || url.startsWith(host + "/")) {
                return server + url.substring(host.length());
            }
        }
        return url;
    }

    /** POSTs the form body; null when no answer came. */
    public static HttpResponse sendRequest(String url, Context context, StringBuilder body, String packageName,
                                           String channelId) {
        try {
            return post(url, context, body, packageName, channelId);
        } catch (IOException e) {
            return null;
        }
    }

    /** Like {@link #sendRequest}, but a failure to connect or read is thrown. */
    public static HttpResponse post(String url, Context context, StringBuilder body, String packageName,
                                    String channelId) throws IOException {
        // Encoded before connecting so that Content-Length is the exact byte count; text with
        // non-ASCII letters is longer in bytes than in chars.
        byte[] data = body.toString().getBytes("UTF-8");
        HttpURLConnection conn = (HttpURLConnection) new URL(resolveUrl(url)).openConnection();
        try {
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(30000);
            conn.setUseCaches(false);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            conn.setRequestProperty("Content-Length", String.valueOf(data.length));
            // URL-encoding keeps spaces and other special characters out of the header values; a
            // model name with a space is sent with "+" in its place.
            conn.setRequestProperty("Android", URLEncoder.encode(Build.VERSION.RELEASE, "UTF-8"));
            conn.setRequestProperty("Model", URLEncoder.encode(Build.MODEL, "UTF-8"));
            if (packageName != null) {
                conn.setRequestProperty("Package", packageName);
            }
            if (channelId != null) {
                // Sends the result of StringHasher.hash, not the channel id itself.
                conn.setRequestProperty("Seed", StringHasher.hash(channelId));
            }
            // The body must be written and the stream closed before getResponseCode, which waits
            // for the server's reply.
            OutputStream os = conn.getOutputStream();
            try {
                os.write(data);
            } finally {
                os.close();
            }
            int code = conn.getResponseCode();
            // HttpURLConnection throws from getInputStream for codes 400 and up, so the error
            // stream is read instead; it can be null, and then the body stays null.
            InputStream is = code >= 400 ? conn.getErrorStream() : conn.getInputStream();
            String text = null;
            if (is != null) {
                try {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    byte[] buffer = new byte[8192];
                    int l;
                    // read returns -1 at the end; the whole reply is buffered in memory before it
                    // is decoded as UTF-8.
                    while ((l = is.read(buffer)) > 0) {
                        out.write(buffer, 0, l);
                    }
                    text = out.toString("UTF-8");
                } finally {
                    is.close();
                }
            }
            // Headers are taken while the connection is still open; the finally block disconnects
            // right after.
            return new HttpResponse(code, conn.getHeaderFields(), text);
        } finally {
            conn.disconnect();
        }
    }

    /**
     * Whether a failed request is worth an error report: not when the network or the server was
     * just unreachable, slow or busy.
     */
    public static boolean shouldReport(IOException e) {
        // Only HTTP 503 is left unreported; every other status carried by an HttpIOException is
        // reported.
        if (e instanceof HttpIOException) {
            int status = ((HttpIOException) e).httpStatus;
            return status != HttpURLConnection.HTTP_UNAVAILABLE;
        }
        // Timeouts arrive as SocketTimeoutException, a kind of InterruptedIOException, so they are
        // left out too; any other IOException is reported.
        return !(e instanceof InterruptedIOException || e instanceof java.net.UnknownHostException
                || e instanceof java.net.ConnectException || e instanceof java.net.NoRouteToHostException
                || e instanceof java.net.SocketException);
    }

    /** A server's answer: status code, headers and body text. */
    public static final class HttpResponse {
        private final int statusCode;
        private final Map<String, List<String>> headers;
        private final String body;

        public HttpResponse(int statusCode, Map<String, List<String>> headers, String body) {
            this.statusCode = statusCode;
            this.headers = headers;
            this.body = body;
        }

        public int getStatusCode() {
            return statusCode;
        }

        public Map<String, List<String>> getHeaders() {
            return headers;
        }

        public String getBody() {
            return body;
        }
    }

    /** GETs the URL (a backend host swapped as for every request) with the given extra headers. */
    public static HttpResponse request(URL url, Map<String, String> headers, boolean followRedirects) throws IOException {
        // No method is set, so this is HttpURLConnection's default GET, sent without a body or the
        // device headers of post.
        HttpURLConnection conn = (HttpURLConnection) new URL(resolveUrl(url.toString())).openConnection();
        try {
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(30000);
            conn.setUseCaches(false);
            // When false, a redirect reply is returned as it is, with its status and headers.
            conn.setInstanceFollowRedirects(followRedirects);
            if (headers != null) {
                for (Map.Entry<String, String> header : headers.entrySet()) {
                    conn.setRequestProperty(header.getKey(), header.getValue());
                }
            }
            int code = conn.getResponseCode();
            InputStream is = code >= 400 ? conn.getErrorStream() : conn.getInputStream();
            // Unlike post, the body here ends up as an empty string rather than null when no
            // stream comes back.
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            if (is != null) {
                try {
                    byte[] buffer = new byte[8192];
                    int l;
                    while ((l = is.read(buffer)) > 0) {
                        out.write(buffer, 0, l);
                    }
                } finally {
                    is.close();
                }
            }
            return new HttpResponse(code, conn.getHeaderFields(), out.toString("UTF-8"));
        } finally {
            conn.disconnect();
        }
    }

    /**
     * Whether the running version is the newest the server knows of the app. When the server knows
     * none or cannot be asked, the app counts as up to date (the connectivity check tells of that).
     */
    public static boolean isUpToDate(Context context, String appName) {
        try {
            // Redirects are followed, and the app name is URL-encoded into the query.
            HttpResponse response = request(new URL("https://api.server.example/RainProxy/swm?a=version&app="
                    + URLEncoder.encode(appName, "UTF-8")), null, true);
            // Any answer but 200 counts as up to date.
            if (response.getStatusCode() != 200) {
                return true;
            }
            // The body must be a bare number, whitespace around it allowed. Example: body "42"
            // with a running version of 41 gives false, 42 or more gives true; any other text
            // throws NumberFormatException, caught below.
            int latest = Integer.parseInt(response.getBody().trim());
            int running = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
            return running >= latest;
        } catch (IOException | NumberFormatException | android.content.pm.PackageManager.NameNotFoundException e) {
            return true;
        }
    }
}
