/*
 * Static helpers used across the app: the theme from the stored "theme" preference, per-location
 * alarm notification channels, PendingIntent flags, system settings screens and launcher
 * shortcuts, Play services presence, day labels and small text formatting. Preferences come from
 * LocationUtils.getPreferences. A null location id selects the main preferences and any other id
 * selects that location's own file. Channel ids are derived from the "channelVersion" counter in a
 * location's preferences, so createNotificationChannel, buildDndIntent and onLocationRemoved reach
 * the same channel only by going through getNotificationChannelId. All API-level branches read the
 * level through getSdkInt.
 */
package unnamed;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.content.res.Configuration;
import android.media.AudioAttributes;
import android.net.Uri;
import android.content.pm.PackageManager;
import android.view.View;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import de.syrero.unwetter.gm.service.AlarmService;

/** App-wide helpers: theme, system state. */
public class AppUtils {

    /** Applies the stored theme ("theme": "0" light, "1" dark, "2" as the system) to the whole app. */
    public static void initialize(Context context, String defaultTheme) {
        // The process-wide mode applies to every AppCompat activity unless applyTheme has given
        // that activity a local mode.
        AppCompatDelegate.setDefaultNightMode(getNightMode(getTheme(context, defaultTheme)));
    }

    /** Applies the stored theme to one activity, before its super.onCreate. */
    public static void applyTheme(Activity activity, String defaultTheme) {
        // Other activity types have no AppCompat delegate and keep their theme.
        if (activity instanceof AppCompatActivity) {
            ((AppCompatActivity) activity).getDelegate()
                    .setLocalNightMode(getNightMode(getTheme(activity, defaultTheme)));
        }
    }

    /**
     * Any value other than "0" or "1", including "2", null or an unknown value, follows the
     * system.
     */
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
        // An explicit light or dark choice decides on its own. Every other value, "2" included, is
        // answered from the current configuration below.
        if ("0".equals(theme) || "1".equals(theme)) {
            return "1".equals(theme);
        }
        // The mask keeps only the night bits of uiMode, so UI_MODE_NIGHT_YES means the system is
        // dark right now.
        int uiMode = context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        return uiMode == Configuration.UI_MODE_NIGHT_YES;
    }

    private static String getTheme(Context context, String defaultTheme) {
        // The theme lives in the main preferences (null location id), not in any location's file.
        return LocationUtils.getPreferences(context, null).getString("theme", defaultTheme);
    }

    /**
     * The id of a location's alarm channel ({@code null} = main location), inside an optional group. Each
     * recreation of the channel counts up "channelVersion", since a channel made again under a deleted id
     * gets back its old sound and vibration.
     */
    public static String getNotificationChannelId(Context context, String group, String locationId) {
        // At version 0 the suffix is left off, so a channel that was never recreated keeps its
        // plain id.
        int version = LocationUtils.getPreferences(context, locationId).getInt("channelVersion", 0);
        // Example: group "g", location "5", version 2 gives "g_alarm_5_2"; no group, no location
        // and version 0 give "alarm_main".
        return (group == null ? "" : group + "_") + "alarm_" + (locationId == null ? "main" : locationId)
                + (version == 0 ? "" : "_" + version);
    }

    /** The vibration pattern of a location's "vibration_setting" (an index into vibration_types), null = none. */
    public static long[] getChannelSetting(SharedPreferences prefs) {
        // The stored value is parsed as an int, so a non-numeric setting throws
        // NumberFormatException. A missing value falls back to "1".
        return AlarmService.getVibrationPattern(Integer.parseInt(prefs.getString("vibration_setting", "1")), null);
    }

    /**
     * Creates a location's alarm channel (API 26+). An existing channel stays as the user left it unless
     * {@code recreate}; one the user switched off runs {@code onDisabled}.
     */
    public static void createNotificationChannel(Context context, String group, String locationId, String name,
            String description, int importance, boolean lights, int color, String soundUri, long[] vibration,
            AudioAttributes attributes, Runnable onDisabled, boolean recreate) {
        // Below API 26 the method does nothing at all, not even the onDisabled check.
        if (getSdkInt() < 26) {
            return;
        }
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        String id = getNotificationChannelId(context, group, locationId);
        NotificationChannel existing = manager.getNotificationChannel(id);
        if (existing != null) {
            // A channel the user blocked is reported whether or not it is recreated next.
            if (existing.getImportance() == NotificationManager.IMPORTANCE_NONE && onDisabled != null) {
                onDisabled.run();
            }
            // Without recreate, the existing channel keeps the user's edits and none of the
            // arguments are applied.
            if (!recreate) {
                return;
            }
            // The old channel is deleted first. The counter is then raised and the id recomputed,
            // so the new channel gets a fresh suffix: "alarm_5" becomes "alarm_5_1".
            manager.deleteNotificationChannel(id);
            SharedPreferences prefs = LocationUtils.getPreferences(context, locationId);
            // commit stores the raised counter before returning, so the id computed on the next
            // line already carries the new version.
            prefs.edit().putInt("channelVersion", prefs.getInt("channelVersion", 0) + 1).commit();
            id = getNotificationChannelId(context, group, locationId);
        }
        NotificationChannel channel = new NotificationChannel(id, name, importance);
        channel.setDescription(description);
        channel.enableLights(lights);
        channel.setLightColor(color);
        // A null or empty sound URI makes the channel silent. A given URI plays with the caller's
        // attributes, or with notification usage when none are given.
        if (soundUri == null || soundUri.length() == 0) {
            channel.setSound(null, null);
        } else {
            channel.setSound(Uri.parse(soundUri), attributes != null ? attributes : new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION).build());
        }
        // A null pattern turns vibration off, and any array turns it on with that pattern.
        channel.enableVibration(vibration != null);
        channel.setVibrationPattern(vibration);
        manager.createNotificationChannel(channel);
    }

    /** Whether Google Play services (the fused location provider) is installed. */
    public static boolean isGooglePlayAvailable(Context context) {
        try {
            // Only the presence of the package is checked, not its version or whether it is
            // enabled.
            context.getPackageManager().getPackageInfo("com.google.android.gms", 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /** Pads the view by the system bars and cutout on the chosen sides. */
    public static void applyWindowInsets(View root, boolean left, boolean top, boolean right, boolean bottom) {
        ViewCompat.setOnApplyWindowInsetsListener(root, (v, insets) -> {
            // Combining the two types gives, on each side, the larger of the system bar and cutout
            // insets.
            Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());
            // Sides that are not chosen are set to zero, which also replaces any padding the view
            // had from its layout.
            v.setPadding(left ? bars.left : 0, top ? bars.top : 0, right ? bars.right : 0, bottom ? bars.bottom : 0);
            // The insets are returned without being consumed, so child views still receive them.
            return insets;
        });
    }

    /** PendingIntent mutability: mutable from API 31 where asked, else immutable from API 23. */
    public static int getPendingIntentFlags(boolean mutable) {
        if (mutable) {
            // Before API 31 a PendingIntent is mutable by default, so 0 already gives mutability.
            return getSdkInt() >= 31 ? PendingIntent.FLAG_MUTABLE : 0;
        }
        // FLAG_IMMUTABLE exists from API 23; below that, 0 is the only choice.
        return getSdkInt() >= 23 ? PendingIntent.FLAG_IMMUTABLE : 0;
    }

    /** A PendingIntent that starts a service, in the foreground from API 26. */
    public static PendingIntent getServicePendingIntent(Context context, int requestCode, Intent intent, int flags) {
        if (getSdkInt() >= 26) {
            // From API 26 a service started from the background has to run in the foreground, so
            // the started service must call startForeground soon after.
            return PendingIntent.getForegroundService(context, requestCode, intent, flags);
        }
        return PendingIntent.getService(context, requestCode, intent, flags);
    }

    /** The bitmap mirrored left to right (for right-to-left layouts). */
    public static Bitmap flipHorizontally(Bitmap bitmap) {
        Matrix matrix = new Matrix();
        // A scale of -1 on x mirrors the image, and createBitmap places the mirrored pixels back
        // inside the bitmap's bounds. With filter false the pixels are mapped one to one.
        matrix.preScale(-1F, 1F);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, false);
    }

    /** Creates the channel of the app's own background work (location id "-1"), quiet (API 26+). */
    public static void createNotificationChannels(Context context) {
        // Location id "-1" gives the channel id "alarm_-1", plus a suffix once it has a version.
        // The channel has low importance and no lights, sound or vibration, and an existing
        // channel is left unchanged.
        createNotificationChannel(context, null, "-1", context.getString(de.syrero.unwetter.gm.R.string.widget_service_title),
                null, NotificationManager.IMPORTANCE_LOW, false, 0, null, null, null, null, false);
    }

    public static int getSdkInt() {
        return Build.VERSION.SDK_INT;
    }

    /** Whether the app is installed on external storage (where widgets do not work). */
    public static boolean isExternalStorageEnabled(Context context) {
        // The flag is set in ApplicationInfo while the package is installed on external storage.
        return (context.getApplicationInfo().flags & android.content.pm.ApplicationInfo.FLAG_EXTERNAL_STORAGE) != 0;
    }

    /** The package of the home screen app, or null when none is set. */
    public static String getLauncherPackage(Context context) {
        android.content.Intent home = new android.content.Intent(android.content.Intent.ACTION_MAIN).addCategory(android.content.Intent.CATEGORY_HOME);
        android.content.pm.ResolveInfo info = context.getPackageManager().resolveActivity(home, PackageManager.MATCH_DEFAULT_ONLY);
        // A missing resolve result and one without activity info both give null.
        return info != null && info.activityInfo != null ? info.activityInfo.packageName : null;
    }

    public static int getCoreCount() {
        return Runtime.getRuntime().availableProcessors();
    }

    /** The ConnectionResult code of Google Play services on this device: SUCCESS or SERVICE_MISSING. */
    public static int getGooglePlayServicesStatus(Context context) {
        // The result depends only on whether the package is present, so no other ConnectionResult
        // code is ever returned.
        return isGooglePlayAvailable(context) ? com.google.android.gms.common.ConnectionResult.SUCCESS
                : com.google.android.gms.common.ConnectionResult.SERVICE_MISSING;
    }

    /** The stored coordinates {longitude, latitude} of a location, for the feedback. */
    public static double[] describeLocation(Context context, Object unused, String locationId) {
        // The unused argument is ignored; the array comes straight from
        // LocationUtils.queryCurrentLocation.
        return LocationUtils.queryCurrentLocation(context, locationId);
    }

    public static String describeExtra(Context context, double[] location) {
        // Index 1 is printed before index 0: for {8.5, 50.1} the text is "coordinates=50.1,8.5". A
        // null array gives "coordinates=null".
        return "coordinates=" + (location == null ? "null" : location[1] + "," + location[0]);
    }

    /** The class and message of an exception and its causes, "A: x <- B: y". */
    public static String describeCause(Exception exception) {
        StringBuilder sb = new StringBuilder();
        // The walk follows getCause until it reaches null. A throwable that is its own cause ends
        // the walk instead of repeating itself.
        for (Throwable t = exception; t != null; t = t.getCause() == t ? null : t.getCause()) {
            if (sb.length() > 0) {
                sb.append(" <- ");
            }
            // Example: an IOException "x" caused by a SocketException "y" gives "IOException: x <-
            // SocketException: y". A null message prints as "null".
            sb.append(t.getClass().getSimpleName()).append(": ").append(t.getMessage());
        }
        return sb.toString();
    }

    /**
     * The settings move of the switch to API 21 (Lollipop) devices. Settings are kept per location
     * in their own preferences files on every level this version runs on, so nothing is left to move.
     */
    public static void migrateApi21(Context context) {
    }

    /** Whether HTTPS requests skip the system proxy; no setting of the app asks for it. */
    public static boolean shouldBypassProxy(Context context) {
        return false;
    }

    /** The user's languages, most preferred first, as comma-separated language tags. */
    public static String getLanguages() {
        // toLanguageTags joins the tags with commas, for example "de-DE,en-US".
        return android.os.LocaleList.getDefault().toLanguageTags();
    }

    /**
     * The id of this installation (the device "seed" the server knows it by), made once and kept in
     * the main preferences; with a name, one id per name.
     */
    public static String getChannelIdFor(Context context, String name) {
        // Without a name the key is "channelId"; with the name "x" it is "channelId_x", and each
        // key holds its own id.
        String key = name == null ? "channelId" : "channelId_" + name;
        android.content.SharedPreferences prefs = LocationUtils.getPreferences(context, null);
        String id = prefs.getString(key, null);
        // The first call creates a random UUID and stores it with apply. Later calls read the
        // stored value, so the id stays the same until the main preferences are cleared.
        if (id == null) {
            id = java.util.UUID.randomUUID().toString();
            prefs.edit().putString(key, id).apply();
        }
        return id;
    }

    /** Default of the "units2" setting: 1 (imperial) in the United States, else 0 (metric). */
    public static int getDefaultUnits() {
        // The country code is upper-cased with the root locale so that locale-specific case rules
        // cannot change the comparison.
        return "US".equals(java.util.Locale.getDefault().getCountry().toUpperCase(java.util.Locale.ROOT)) ? 1 : 0;
    }

    /** Tints the icons of a preference screen (and its groups) for the theme: white on dark, else the colour. */
    public static void tintPreferences(androidx.preference.PreferenceGroup group, boolean dark, int color) {
        for (int i = 0; i < group.getPreferenceCount(); i++) {
            androidx.preference.Preference preference = group.getPreference(i);
            android.graphics.drawable.Drawable icon = preference.getIcon();
            if (icon != null) {
                // mutate gives this icon its own state, so the tint does not spread to other
                // drawables loaded from the same resource.
                icon = icon.mutate();
                icon.setTint(dark ? android.graphics.Color.WHITE : color);
                preference.setIcon(icon);
            }
            // Nested groups such as categories are walked recursively, so icons at every level get
            // the same tint.
            if (preference instanceof androidx.preference.PreferenceGroup) {
                tintPreferences((androidx.preference.PreferenceGroup) preference, dark, color);
            }
        }
    }

    /** A colour resource as "#RRGGBB". */
    public static String getColorHex(Context context, int colorRes) {
        // The mask drops the alpha byte, so 0xFF336699 becomes "#336699". %06X keeps leading
        // zeros, as in "#0000FF".
        return String.format("#%06X", 0xFFFFFF & androidx.core.content.ContextCompat.getColor(context, colorRes));
    }

    /** The audio stream alarm sounds and their previews play on. */
    public static int getNotificationStream(SharedPreferences prefs) {
        // The preferences are not read; every caller gets the notification stream.
        return android.media.AudioManager.STREAM_NOTIFICATION;
    }

    /** Turns an activity of this app on or off (its launcher entry shows or hides). */
    public static void setComponentEnabled(Context context, Class<?> component, boolean enabled) {
        // DONT_KILL_APP keeps the running process alive while the component state changes.
        context.getPackageManager().setComponentEnabledSetting(new android.content.ComponentName(context, component),
                enabled ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP);
    }

    /** Starts an activity; a system screen that is missing is only logged. */
    public static void startActivitySafely(Context context, android.content.Intent intent) {
        try {
            context.startActivity(intent);
        } catch (android.content.ActivityNotFoundException e) {
            // The caller gets no sign of the failure; the method returns normally.
            ErrorReporter.getInstance().logError(e);
        }
    }

    /**
     * The system screen of a location's alarm channel, where "override do not disturb" is set (API 26+);
     * the app's notification settings below.
     */
    public static android.content.Intent buildDndIntent(Context context, String group, String locationId) {
        android.content.Intent intent;
        if (getSdkInt() >= 26) {
            // From API 26 the settings screen of that one channel opens. It is addressed by the
            // same id, version suffix included, that the channel was created under.
            intent = new android.content.Intent(android.provider.Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS);
            intent.putExtra(android.provider.Settings.EXTRA_CHANNEL_ID, getNotificationChannelId(context, group, locationId));
        } else {
            intent = new android.content.Intent(android.provider.Settings.ACTION_APP_NOTIFICATION_SETTINGS);
        }
        // EXTRA_APP_PACKAGE is read from API 26, while "app_package" and "app_uid" are the extras
        // older settings screens read, so both sets are sent.
        intent.putExtra(android.provider.Settings.EXTRA_APP_PACKAGE, context.getPackageName());
        intent.putExtra("app_package", context.getPackageName());
        intent.putExtra("app_uid", context.getApplicationInfo().uid);
        // NEW_TASK lets the intent be started from a context that is not an activity.
        intent.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    /** After a saved location is removed: its alarm channel goes too (API 26+). */
    public static void onLocationRemoved(Activity activity, Object unused, String locationId) {
        if (getSdkInt() >= 26) {
            NotificationManager manager = activity.getSystemService(NotificationManager.class);
            // Only the ungrouped id, built with the current version counter, is deleted. Channels
            // created under a group name stay.
            manager.deleteNotificationChannel(getNotificationChannelId(activity, null, locationId));
        }
    }

    /** Whether the screen is narrower than 360dp: the forecast list draws smaller glyphs then. */
    public static boolean isSmallScreen(Context context) {
        return context.getResources().getConfiguration().smallestScreenWidthDp < 360;
    }

    /** Whether the screen is lower than 480dp: the warnings strip draws smaller icons then. */
    public static boolean isCompact(Context context) {
        return context.getResources().getConfiguration().screenHeightDp < 480;
    }

    /** Calendar days from date to now: 0 today, 1 for yesterday, -1 for tomorrow. */
    public static int daysBetween(Calendar date, Calendar now) {
        // Both dates are turned into UTC midnight of their own calendar day. A daylight-saving
        // change in the local zone therefore cannot make a day 23 or 25 hours long and throw off
        // the division.
        long from = Date.UTC(date.get(Calendar.YEAR) - 1900, date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
        long to = Date.UTC(now.get(Calendar.YEAR) - 1900, now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
        // Example: date March 1 and now March 3 give 2; date March 4 and now March 3 give -1. The
        // time of day is ignored.
        return (int) ((to - from) / 86400000L);
    }

    /**
     * The day's label: today, tomorrow, yesterday, the weekday within a week ahead, else the date;
     * "" for an unknown date (days Integer.MAX_VALUE or no date).
     */
    public static String formatRelative(Context context, int days, Calendar date, Locale locale, DateFormat dateFormat) {
        // Integer.MAX_VALUE marks an unknown day difference.
        if (days == Integer.MAX_VALUE || date == null) {
            return "";
        }
        if (days == 0) {
            return context.getString(de.syrero.unwetter.gm.R.string.weather_today);
        }
        // Negative days lie in the future, as daysBetween returns them when the date is after now.
        if (days == -1) {
            return context.getString(de.syrero.unwetter.gm.R.string.weather_tomorrow);
        }
        if (days == 1) {
            return context.getString(de.syrero.unwetter.gm.R.string.weather_yesterday);
        }
        // Days -2 to -6 show the weekday name; for example, -3 gives the weekday three days ahead.
        // Days -7 and earlier, and past days before yesterday, fall through to the date format.
        if (days < 0 && days > -7) {
            return date.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, locale);
        }
        return dateFormat.format(date.getTime());
    }

    /**
     * read a raw resource.
     * @param context the context
     * @param id the resource id
     * @return the content
     */
    public static String readRawResource(final Context context, final int id) {
        final java.io.InputStream input = context.getResources().openRawResource(id);

        final java.io.Writer w = new java.io.StringWriter();
        // The text is copied in chunks of 1024 chars until read returns -1 at the end of the
        // stream.
        char[] buffer = new char[1024];
        try {
            // The resource is decoded as UTF-8 regardless of the platform default charset.
            final java.io.Reader r = new java.io.BufferedReader(new java.io.InputStreamReader(input, "UTF-8"));
            int m;
            while ((m = r.read(buffer)) != -1) {
                w.write(buffer, 0, m);
            }
        } catch (java.io.IOException e) {
            android.util.Log.w("Unwetter", e);
            // On a read failure the method returns null, not partial text. The finally block still
            // closes the stream.
            return null;
        } finally {
            try {
                input.close();
            } catch (java.io.IOException e) {
                // Ignore.
            }
        }

        return w.toString();
    }

    /** Adds the launcher shortcut that opens this activity, with this icon. */
    public static void registerAppChannel(Context context, Class<?> activity, int iconRes) {
        // The activity's class name becomes the shortcut id, so registering the same activity
        // twice addresses a single shortcut.
        registerTaggedChannel(context, activity, iconRes, activity.getName());
    }

    /**
     * Adds a launcher shortcut with this id that opens the activity, labelled as the activity.
     * Throws IllegalStateException when the launcher takes no more shortcuts.
     */
    public static void registerTaggedChannel(Context context, Class<?> activity, int iconRes, String tag) {
        android.content.ComponentName component = new android.content.ComponentName(context, activity);
        CharSequence label;
        try {
            // MATCH_DISABLED_COMPONENTS still finds the label of an activity that was turned off
            // with setComponentEnabled.
            label = context.getPackageManager().getActivityInfo(component, PackageManager.MATCH_DISABLED_COMPONENTS)
                    .loadLabel(context.getPackageManager());
        } catch (PackageManager.NameNotFoundException e) {
            // An unknown activity is rethrown as an unchecked exception, with the failed lookup as
            // its cause.
            throw new IllegalStateException("no activity " + component, e);
        }
        android.content.pm.ShortcutInfo shortcut = new android.content.pm.ShortcutInfo.Builder(context, tag)
                .setShortLabel(label)
                .setIcon(android.graphics.drawable.Icon.createWithResource(context, iconRes))
                .setIntent(new android.content.Intent(android.content.Intent.ACTION_MAIN).setComponent(component))
                .build();
        context.getSystemService(android.content.pm.ShortcutManager.class)
                .addDynamicShortcuts(java.util.Collections.singletonList(shortcut));
    }

    /** Whether the device has a network connection. */
    public static boolean isOnline(Context context) {
        android.net.ConnectivityManager cm = (android.net.ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager and the lack of an active network both count as offline.
        android.net.NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /** The running version's code, -1 when the package cannot be read. */
    public static int getVersionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return -1;
        }
    }
}
