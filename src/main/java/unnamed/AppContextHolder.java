package unnamed;

import android.content.Context;

/**
 *   AppContextHolder:
 *
 *   Holds a context, preferably the application context.
 */
public class AppContextHolder {
    public static Context appContext;

    /**
     * A null context is ignored and any earlier value is kept. The application context is
     * preferred so no activity is held.
     */
    public static void init(Context context) {
        if (context == null) return;
        // Prefer the application context, fall back to the given one
        Context appCtx = context.getApplicationContext();
        appContext = appCtx != null ? appCtx : context;
    }

    /**
     * Null until init has been called with a non-null context.
     */
    public static Context getAppContext() {
        return appContext;
    }
}
