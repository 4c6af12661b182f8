package de.syrero.unwetter.gm;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;

import de.syrero.unwetter.server.BackendServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.io.IOException;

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
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
        BackendServer server = new BackendServer(0);
        server.start();
        System.setProperty(HttpClient.SERVER_PROPERTY, server.getBaseUrl());
        return server;
    }

    /** Region DE1 "Mitte": the square 52.4..52.6 N, 13.2..13.6 E. */
    public static JSONObject mitte() throws JSONException {
        return new JSONObject().put("code", "DE1").put("name", "Mitte").put("polygons", new JSONArray()
                .put(new JSONObject().put("outer", new JSONArray().put(new JSONArray().put(52.4).put(13.2))
                        .put(new JSONArray().put(52.4).put(13.6)).put(new JSONArray().put(52.6).put(13.6))
                        .put(new JSONArray().put(52.6).put(13.2)))));
    }

    /** Each test gets a new application: the app's singletons made for this one go with it. */
    public static void resetApp(Context context) throws Exception {
        WorkManager.getInstance(context).cancelAllWork().getResult().get();
        WorkManagerImpl.setDelegate(null);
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
        resetApp(context);
        System.clearProperty(HttpClient.SERVER_PROPERTY);
        server.stop();
    }
}
