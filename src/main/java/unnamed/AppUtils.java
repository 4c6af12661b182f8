package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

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

    /** Whether Google Play services (the fused location provider) is installed. */
    public static boolean isGooglePlayAvailable(Context context) {
        try {
            context.getPackageManager().getPackageInfo("com.google.android.gms", 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /** Pads the view by the system bars and cutout on the chosen sides. */
    public static void applyWindowInsets(View root, boolean left, boolean top, boolean right, boolean bottom) {
        ViewCompat.setOnApplyWindowInsetsListener(root, (v, insets) -> {
            Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());
            v.setPadding(left ? bars.left : 0, top ? bars.top : 0, right ? bars.right : 0, bottom ? bars.bottom : 0);
            return insets;
        });
    }
}
