/*
 * Keeps one PushSession per cache file name and attaches listeners to it; unregistering removes
 * the session and stops it. Both methods are synchronized on the class, so lookup and insert
 * happen as one step.
 */
package unnamed;

import android.content.Context;

import java.util.concurrent.ConcurrentHashMap;

public class SessionRegistry {
  
  public static final ConcurrentHashMap<String, PushSession> activeSessions =
      new ConcurrentHashMap<>();

  public static synchronized void register(Context ctx,
      CacheOptions cacheOptions, ResourceLoader.LoadListener listener) {
    // A null cacheOptions is ignored, and the listener is not attached anywhere.
    if (cacheOptions == null) return;

    PushSession session = activeSessions.get(cacheOptions.getFileName());
    if (session == null) {
      session = new PushSession(ctx, cacheOptions);
      activeSessions.put(cacheOptions.getFileName(), session);
    }

    // Add the listener to this session
    session.addListener(listener);
  }

  public static synchronized void unregister(CacheOptions cacheOptions) {
    String key = cacheOptions.getFileName();
    PushSession session = activeSessions.remove(key);

    if (session != null) {
      session.stop(true);
    }
  }
}
