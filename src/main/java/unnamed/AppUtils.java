package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;

/** App-wide helpers: theme, system state. */
public class AppUtils {

    /** Applies the stored theme ("theme": "0" light, "1" dark, "2" as the system) to the whole app. */
    public static void initialize(Context context, String defaultTheme) {
        AppCompatDelegate.setDefaultNightMode(getNightMode(getTheme(context, defaultTheme)));
    }

    /** Applies the stored theme to one activity, before its super.onCreate. */
    public static void applyTheme(Activity activity, String defaultTheme) {
        if (activity instanceof AppCompatActivity) {
            ((AppCompatActivity) activity).getDelegate()
                    .setLocalNightMode(getNightMode(getTheme(activity, defaultTheme)));
        }
    }

    public static int getNightMode(String theme) {
        if ("0".equals(theme)) {
            return AppCompatDelegate.MODE_NIGHT_NO;
        }
        if ("1".equals(theme)) {
            return AppCompatDelegate.MODE_NIGHT_YES;
        }
        return AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM;
    }

    public static boolean isDarkTheme(Context context, String defaultTheme) {
        String theme = getTheme(context, defaultTheme);
        if ("0".equals(theme) || "1".equals(theme)) {
            return "1".equals(theme);
        }
        int uiMode = context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        return uiMode == Configuration.UI_MODE_NIGHT_YES;
    }

    private static String getTheme(Context context, String defaultTheme) {
        return LocationUtils.getPreferences(context, null).getString("theme", defaultTheme);
    }

    /** Whether HTTPS requests skip the system proxy; no setting of the app asks for it. */
    public static boolean shouldBypassProxy(Context context) {
        return false;
    }

    /** The user's languages, most preferred first, as comma-separated language tags. */
    public static String getLanguages() {
        return android.os.LocaleList.getDefault().toLanguageTags();
    }

    /**
     * The id of this installation (the device "seed" the server knows it by), made once and kept in
     * the main preferences; with a name, one id per name.
     */
    public static String getChannelIdFor(Context context, String name) {
        String key = name == null ? "channelId" : "channelId_" + name;
        android.content.SharedPreferences prefs = LocationUtils.getPreferences(context, null);
        String id = prefs.getString(key, null);
        if (id == null) {
            id = java.util.UUID.randomUUID().toString();
            prefs.edit().putString(key, id).apply();
        }
        return id;
    }
}
