/*
 * Shared setup for tests of the app's background jobs. start gives the device a validated internet
 * connection, so work that needs a connected network can run, and it points the HTTP client's
 * server property at a fresh BackendServer; stop undoes both. resetApp clears the static
 * WorkManager instance and the app's singletons so each test's application builds its own, and
 * WorkManager.initialize has to be called again afterwards. mitte and warning build payloads in
 * the form the server and push service take, receive delivers one push, and runWorker waits until
 * another piece of work under a tag has finished.
 */
package de.syrero.unwetter.gm;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;

import com.google.firebase.messaging.RemoteMessage;

import de.syrero.unwetter.gm.service.GcmIntentService;
import de.syrero.unwetter.server.BackendServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import unnamed.CacheManager;
import unnamed.HttpClient;
import unnamed.WeatherAlertRegistrar;

/** What the tests of the app's jobs share: a working network, the stand-in server, fresh singletons. */
public final class TestBackend {

    private TestBackend() {
    }

    /** A device on a validated network (the workers' CONNECTED constraint) and the stand-in server the app's hosts point at. */
    public static BackendServer start(Context context) throws IOException {
        ConnectivityManager cm = context.getSystemService(ConnectivityManager.class);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        // Both capabilities are attached to the current active network; VALIDATED together with
        // INTERNET is what a connected-network constraint looks for.
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
        BackendServer server = new BackendServer(0);
        server.start();
        System.setProperty(HttpClient.SERVER_PROPERTY, server.getBaseUrl());
        return server;
    }

    /** Region DE1 "Mitte": the square 52.4..52.6 N, 13.2..13.6 E. */
    public static JSONObject mitte() throws JSONException {
        // Each corner is a [latitude, longitude] pair; the four corners span the square, so 52.52
        // N, 13.40 E lies inside.
        return new JSONObject().put("code", "DE1").put("name", "Mitte").put("polygons", new JSONArray()
                .put(new JSONObject().put("outer", new JSONArray().put(new JSONArray().put(52.4).put(13.2))
                        .put(new JSONArray().put(52.4).put(13.6)).put(new JSONArray().put(52.6).put(13.6))
                        .put(new JSONArray().put(52.6).put(13.2)))));
    }

    /** Each test gets a new application: the app's singletons made for this one go with it. */
    public static void resetApp(Context context) throws Exception {
        // Cancels through the old instance and waits, so no worker keeps running into the next
        // test.
        WorkManager.getInstance(context).cancelAllWork().getResult().get();
        WorkManagerImpl.setDelegate(null);
        // Clearing the delegate and the static default instance makes the next getInstance or
        // initialize create a new one instead of returning the one bound to the previous
        // application.
        java.lang.reflect.Field work = WorkManagerImpl.class.getDeclaredField("sDefaultInstance");
        work.setAccessible(true);
        work.set(null, null);
        java.lang.reflect.Field cache = CacheManager.class.getDeclaredField("instance");
        cache.setAccessible(true);
        cache.set(null, null);
        WeatherAlertRegistrar.instance = null;
    }

    /** Resets the app and stops the server. */
    public static void stop(Context context, BackendServer server) throws Exception {
        // Reset comes first so the old work is cancelled while the server still answers.
        resetApp(context);
        System.clearProperty(HttpClient.SERVER_PROPERTY);
        server.stop();
    }

    /** A warning for region DE1 as the backend pushes it, valid from a minute before now for three days. */
    public static Map<String, String> warning(String eId, String cancellation, long now) {
        Map<String, String> data = new HashMap<>();
        data.put("regionId", "DE1");
        data.put("regionName", "DE1");
        data.put("eId", eId);
        data.put("cancellation", cancellation);
        // One minute in the past makes the warning valid at once; 86400000 ms is a day, so it ends
        // three days ahead.
        data.put("published", String.valueOf(now - 60000L));
        data.put("validFrom", String.valueOf(now - 60000L));
        data.put("validTo", String.valueOf(now + 3 * 86400000L));
        data.put("expires", String.valueOf(now + 3 * 86400000L));
        data.put("text", "Sturmböen");
        data.put("severity", "4");
        data.put("warningTypeId", "51");
        data.put("certainty", "2");
        data.put("geoType", "1");
        data.put("lang", "de");
        data.put("warningSource", "dwd");
        return data;
    }

    /** Hands a data message to the app's push service, as firebase-messaging does. */
    public static void receive(Map<String, String> data) {
        GcmIntentService service = Robolectric.setupService(GcmIntentService.class);
        // The service's callbacks may post to the main thread, so the looper is idled afterwards
        // to run them.
        service.onMessageReceived(new RemoteMessage.Builder("0@fcm.googleapis.com").setData(data).build());
        ShadowLooper.idleMainLooper();
    }

    /** Enqueues work (null: the work the app enqueued itself) and waits until one more piece under the tag has finished. */
    public static void runWorker(Context context, Runnable enqueue, String tag) throws Exception {
        // With null there is no baseline, so any finished work under the tag counts, even from
        // earlier. With an enqueue, work already finished is counted first so that only a new
        // completion ends the wait.
        int before = enqueue == null ? 0 : finished(context, tag);
        if (enqueue != null) {
            enqueue.run();
        }
        // At most 400 polls of 25 ms, about 10 seconds.
        for (int i = 0; i < 400 && finished(context, tag) == before; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(25);
        }
        // One more idle runs main-thread callbacks posted as the work finished, before the
        // assertion.
        ShadowLooper.idleMainLooper();
        assertTrue("work did not finish: " + tag, finished(context, tag) > before);
    }

    private static int finished(Context context, String tag) throws Exception {
        int n = 0;
        for (WorkInfo info : WorkManager.getInstance(context).getWorkInfosByTag(tag).get()) {
            // Succeeded, failed and cancelled all count as finished, so a failed worker also ends
            // runWorker's wait.
            n += info.getState().isFinished() ? 1 : 0;
        }
        return n;
    }
}
