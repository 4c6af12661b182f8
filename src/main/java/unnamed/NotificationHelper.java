package unnamed;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.VectorDrawable;
import android.media.AudioAttributes;
import android.os.Vibrator;
import android.util.Log;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import de.syrero.android.core.util.TtsSoundProvider;
import de.syrero.unwetter.gm.R;
import de.syrero.unwetter.gm.UnwetterActivity;
import de.syrero.unwetter.gm.service.AlarmService;
import de.syrero.unwetter.gm.weather.WeatherLauncher;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;

/**
 * helper class.
 */
public final class NotificationHelper extends AppUtils implements AppConstants {

    /**
     * extract the location id.
     *
     * @param nameStr the name
     * @return the id
     */
    public static String extractLocationId(final String nameStr) {
        // Names starting with 0, 1, 3, 4 or 5 drop a two-character prefix and cut at ".csv", then
        // at the first underscore. For example, "1_abc_x.csv" gives "abc". Other names are cut at
        // the first underscore, so "abc_x.csv" also gives "abc". A missing ".csv" or underscore
        // makes substring throw StringIndexOutOfBoundsException.
        String id;
        if (nameStr.startsWith("0") || nameStr.startsWith("1") || nameStr.startsWith("3") || nameStr.startsWith("4") || nameStr.startsWith("5")) {
            id = nameStr.substring(2, nameStr.indexOf(".csv"));
            id = id.substring(0, id.indexOf("_"));
        } else {
            id = nameStr.substring(0, nameStr.indexOf("_"));
        }

        return id;
    }

    /**
     * draw a drawable on a bitmap.
     * @param context the context
     * @param id the resource id
     * @return the bitmap, null for unsupported drawable types
     */
    public static Bitmap drawableToBitmap(final Context context, final int id) {
        Bitmap bitmap = null;
        // A null drawable fails every instanceof test and ends in the report branch, which returns
        // null.
        Drawable mDrawable = AppCompatResources.getDrawable(context, id);
        if (mDrawable instanceof BitmapDrawable) {
            bitmap = ((BitmapDrawable) mDrawable).getBitmap();
        } else if (mDrawable instanceof VectorDrawableCompat || mDrawable instanceof VectorDrawable || mDrawable instanceof LayerDrawable) {
            // createBitmap rejects a width or height of zero or less, so the drawable must report
            // a positive intrinsic size.
            bitmap = Bitmap.createBitmap(mDrawable.getIntrinsicWidth(),
                    mDrawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            mDrawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            mDrawable.draw(canvas);
        } else {
            Check.report("unsupported drawable type ", id);
        }

        return bitmap;
    }

    /**
     * return the channel id.
     * @param context the context
     * @return the id
     */
    public static String getChannelId(final Context context) {
        return AppUtils.getChannelIdFor(context, null);
    }

    /**
     * landscape mode?
     * @param context the context
     * @return true if so
     */
    public static boolean isLandscape(final Context context) {
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    /**
     * tint a bitmap.
     * @param bitmap the bitmap
     * @param color the color
     * @return the tinted bitmap
     */
    public static Bitmap tintBitmap(final Bitmap bitmap, final int color) {
        Paint paint = new Paint();
        // SRC_IN keeps each source pixel's alpha and replaces its colour, so only the shape of the
        // bitmap survives, filled with the given colour.
        paint.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
        Bitmap bitmapResult = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), bitmap.getConfig());
        Canvas canvasResult = new Canvas(bitmapResult);
        canvasResult.drawBitmap(bitmap, 0, 0, paint);
        // The input bitmap is recycled. Callers must not use it afterwards, including one obtained
        // from a BitmapDrawable.
        bitmap.recycle();
        return bitmapResult;
    }

    /**
     * tint a bitmap translucent white.
     * @param c the bitmap
     * @return the whited bitmap
     */
    public static Bitmap tintBitmapWhite(final Bitmap c) {
        // Integer.MAX_VALUE is 0x7FFFFFFF: white RGB with alpha 0x7F (127 of 255), giving about
        // half-transparent white.
        return NotificationHelper.tintBitmap(c, Integer.MAX_VALUE);
    }

    /**
     * whiten the drawable.
     *
     * @param ctxt     a context
     * @param white    true if white
     * @param drawable the drawable id
     * @return the drawable
     */
    public static Drawable getTintedDrawable(final Context ctxt, final boolean white, final int drawable) {
        return NotificationHelper.tintDrawable(white, ctxt.getResources().getDrawable(drawable));
    }

    /**
     * tint the drawable.
     *
     * @param white    true if white
     * @param drawable the drawable
     * @return the drawable
     */
    public static Drawable tintDrawable(final boolean white, final Drawable drawable) {
        if (drawable == null) {
            return null;
        }

        // The first matching state set wins, and the empty set matches every state, so the
        // disabled entry must stay first.
        int[][] states = new int[][]{
                new int[]{-android.R.attr.state_enabled}, // disabled
                new int[]{} // enabled
        };

        // Colours pair by index with the state sets: disabled gets translucent white 0x7FFFFFFF,
        // and enabled gets white or fully transparent.
        int[] colors = new int[]{
                Integer.MAX_VALUE,
                white ? Color.WHITE : Color.TRANSPARENT
        };

        ColorStateList l = new ColorStateList(states, colors);

        // The tint is applied to the wrapped drawable, so callers must use the returned drawable,
        // not the argument.
        Drawable newDrawable = DrawableCompat.wrap(drawable);
        DrawableCompat.setTintList(newDrawable, l);
        DrawableCompat.setTintMode(newDrawable, PorterDuff.Mode.SRC_ATOP);

        return newDrawable;
    }

    public static Drawable getColoredDrawable(final Context context, final int resourceId) {
        Drawable drawable = context.getDrawable(resourceId);
        return DrawableUtils.tint(drawable, context.getResources().getColor(R.color.weather_color));
    }

    /**
     * vibrate the phone.
     * @param vibrator the vibrator
     * @param index the index
     * @param key the key
     */
    public static void vibrate(final Vibrator vibrator, final int index, final String key) {
        vibrateWithAttributes(vibrator, index, key, null);
    }

    /**
     * vibrate the phone with audio attributes.
     * @param vibrator the vibrator
     * @param index the index
     * @param key the key
     * @param attributes the audio attributes
     */
    public static void vibrateWithAttributes(final Vibrator vibrator, final int index, final String key, final AudioAttributes attributes) {
        if (vibrator == null) {
            return;
        }

        long[] pattern = AlarmService.getVibrationPattern(index, key);
        if (pattern == null) {
            return;
        }

        // A repeat index of -1 plays the pattern once. A null vibrator or a null pattern returns
        // earlier without vibrating.
        vibrator.vibrate(pattern, -1, attributes);
    }

    /**
     * refresh all notifications.
     *
     * @param context The context
     */
    public static void refreshAllNotifications(final Context context) {
        // Notification channels exist only from API 26, so older versions do nothing here.
        if (AppUtils.getSdkInt() >= 26) {
            String[] ids = LocationUtils.getLocationIds(context);
            for (String id : ids) {
                updateNotification(context, id, false);
            }

            AppUtils.createNotificationChannels(context);
        }
    }

    /**
     * Show a notification for a location id.
     *
     * @param context The context
     * @param id The id
     * @param notificationSetting The setting
     * @param colorStr The color
     * @param sound The sound
     */
    public static void showNotification(final Context context, final String id, final String name, final int notificationSetting, final String colorStr, final String sound, final boolean forceNotify) {
        final int APIVersion = AppUtils.getSdkInt();
        if (APIVersion >= 26) {
            final String fixedSound;
            SharedPreferences prefs = null;
            boolean updateSound = false;
            boolean if_exists = false;
            // A TTS sound is turned into a per-location URI. A stored ttsSoundChannelVersion below
            // 1 means the channel has not yet been recreated with that URI.
            if (SettingsFragment.ttsUri.equals(sound)) {
                fixedSound = TtsSoundProvider.getSoundUri(context, id).toString();
                prefs = LocationUtils.getPreferences(context, id);
                updateSound = prefs.getInt("ttsSoundChannelVersion", 0) < 1;

                if (updateSound) {
                    NotificationChannel channel = context.getSystemService(NotificationManager.class)
                            .getNotificationChannel(AppUtils.getNotificationChannelId(context, null, id));

                    // if_exists is true unless an existing channel has importance NONE. A missing
                    // channel also counts as true.
                    if (channel != null) {
                        if (channel.getImportance() == NotificationManager.IMPORTANCE_NONE) {
                            if_exists = false;
                        } else {
                            if_exists = true;
                        }
                    } else {
                        if_exists = true;
                    }
                }
            } else if (sound == null || (!sound.equals("") && (APIVersion < 24 || APIVersion >= 28 || !sound.startsWith("content://com.android.providers.media.documents/") && !sound.startsWith("content://com.android.externalstorage.documents/")) && (APIVersion < 28 || APIVersion >= 29 || !sound.startsWith("content://media/external/")))) {
                fixedSound = SoundPreferenceDialog.resolveFakeUri(context, sound);
            } else {
                fixedSound = null;
            }

            final String colorAlertStr;

            // The value "-1" is replaced by opaque red and written back, so later reads see a
            // parseable colour.
            if (colorStr.equals("-1")) {
                SharedPreferences preferences = LocationUtils.getPreferences(context, id);
                SharedPreferences.Editor editor = preferences.edit();
                editor.putString("notificationColor", "0xFFFF0000");
                editor.apply();
                colorAlertStr = "0xFFFF0000";
            } else {
                colorAlertStr = colorStr;
            }

            // The "0x" prefix becomes "#" for Color.parseColor, so "0xFFFF0000" becomes
            // "#FFFF0000". An unknown format makes parseColor throw IllegalArgumentException. A
            // setting of 0 maps to default importance; any other value maps to high.
            AppUtils.createNotificationChannel(context, null, id, name, context.getString(R.string.alarm_channel_description), notificationSetting == 0 ? NotificationManager.IMPORTANCE_DEFAULT : NotificationManager.IMPORTANCE_HIGH, true, Color.parseColor(colorAlertStr.replace("0x", "#")), fixedSound, AppUtils.getChannelSetting(LocationUtils.getPreferences(context, id)), null, new DisableNotificationTask(context, id), forceNotify || if_exists);

            // The marker is written only after channel creation returns, so an exception there
            // leaves it below 1 and the update is retried on the next call.
            if (updateSound) {
                prefs.edit().putInt("ttsSoundChannelVersion", 1).apply();
            }
        }
    }

    /**
     * update notification for a location id.
     * @param context the context
     * @param locationId the location id
     * @param forceNotify force the notification
     */
    public static void updateNotification(final Context context, final String locationId, final boolean forceNotify) {
        if (AppUtils.getSdkInt() >= 26) {
            final SharedPreferences prefs = LocationUtils.getPreferences(context, locationId);

            // Integer.parseInt throws NumberFormatException if the stored setting is not a number.
            final int notificationSetting = Integer.parseInt(prefs.getString("notification_setting", AppConstants.DEFAULT_NOTIFICATION_SETTING));
            String colorStr = prefs.getString("notificationColor", "0xFFFF0000");
            // Normalised here as well, so showNotification receives a real colour from this path.
            if (colorStr.equals("-1")) {
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("notificationColor", "0xFFFF0000");
                editor.apply();
                colorStr = "0xFFFF0000";
            }

            final String sound = SoundPreferenceDialog.getSoundSetting(context, prefs);

            showNotification(context, locationId, LocationUtils.getName(context, locationId), notificationSetting, colorStr, sound, forceNotify);
        }
    }

    /**
     * Show a notification for a location id.
     *
     * @param context The context
     * @param id The id
     * @param notificationSetting The setting
     * @param colorStr The color
     * @param sound The sound
     */
    public static void showPlainNotification(final Context context, final String id, final String name, final int notificationSetting, final String colorStr, final String sound, final boolean forceNotify) {
        final int APIVersion = AppUtils.getSdkInt();
        if (APIVersion >= 26) {
            // TTS sounds are delegated so that the channel-version tracking in showNotification
            // still applies.
            if (SettingsFragment.ttsUri.equals(sound)) {
                showNotification(context, id, name, notificationSetting, colorStr, sound, forceNotify);
                return;
            }

            final String fixedSound = sound == null || (!sound.equals("") && (APIVersion < 24 || APIVersion >= 28 || !sound.startsWith("content://com.android.providers.media.documents/") && !sound.startsWith("content://com.android.externalstorage.documents/")) && (APIVersion < 28 || APIVersion >= 29 || !sound.startsWith("content://media/external/"))) ? SoundPreferenceDialog.resolveFakeUri(context, sound) : null;

            final String colorAlertStr;

            if (colorStr.equals("-1")) {
                SharedPreferences preferences = LocationUtils.getPreferences(context, id);
                SharedPreferences.Editor editor = preferences.edit();
                editor.putString("notificationColor", "0xFFFF0000");
                editor.apply();
                colorAlertStr = "0xFFFF0000";
            } else {
                colorAlertStr = colorStr;
            }

            // Unlike showNotification, only forceNotify is passed; there is no if_exists check
            // here.
            AppUtils.createNotificationChannel(context, null, id, name, context.getString(R.string.alarm_channel_description), notificationSetting == 0 ? NotificationManager.IMPORTANCE_DEFAULT : NotificationManager.IMPORTANCE_HIGH, true, Color.parseColor(colorAlertStr.replace("0x", "#")), fixedSound, AppUtils.getChannelSetting(LocationUtils.getPreferences(context, id)), null, new DisableNotificationTask(context, id), forceNotify);
        }
    }

    /**
     * register all notification channels.
     * @param context the context
     */
    public static void registerNotificationChannels(final Context context) {
        if (AppUtils.getSdkInt() >= 26) {
            AppUtils.registerAppChannel(context, UnwetterActivity.class, R.mipmap.ic_launcher);
            try {
                // The app channel is already registered at this point. An IllegalStateException
                // from the tagged channel is swallowed and does not undo it.
                AppUtils.registerTaggedChannel(context, WeatherLauncher.class, R.mipmap.ic_weather, "w");
            } catch (IllegalStateException ex) {
                // ignored
            }
        }
    }

    /**
     * a runnable that switches off the enable_cb setting of a location.
     *
     */
    public static class DisableNotificationTask implements Runnable {
        public Context context;
        public String locationId;

        public DisableNotificationTask(Context c, String id) {
            this.context = c;
            this.locationId = id;
        }

        /**
         * apply writes asynchronously, so a read immediately afterwards in another process may
         * still see the old value.
         */
        @Override
        public void run() {
            final SharedPreferences prefs = LocationUtils.getPreferences(context, locationId);
            final SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("enable_cb", false);
            editor.apply();
        }
    }

    /**
     * get the severity level from the file name.
     * @param file the filename
     * @return the level
     */
    public static float getSeverityLevel(final String file) {
        // The mapping is not in prefix order: 0→0, 1→1, 5→2, any other prefix (including an empty
        // name)→3, 4→4, 3→5.
        if (file.startsWith("0")) {
            return 0;
        } else if (file.startsWith("1")) {
            return 1;
        } else if (file.startsWith("3")) {
            return 5;
        } else if (file.startsWith("4")) {
            return 4;
        } else if (file.startsWith("5")) {
            return 2;
        } else {
            return 3;
        }
    }

    /**
     * extract the suffix between the last underscore and ".csv".
     * @param context the context
     * @param file the filename
     * @return the suffix, null if there is none
     */
    public static String getFileSuffix(final Context context, final String file) {
        int i = file.lastIndexOf("_");
        if (i < 0) {
            return null;
        } else {
            try {
                // For example, "abc_12.csv" gives "12". A missing ".csv", or one before the last
                // underscore, makes substring throw; the error is logged and null is returned.
                return file.substring(i + 1, file.lastIndexOf(".csv"));
            } catch (StringIndexOutOfBoundsException e) {
                ErrorReporter.getInstance().logError(new IllegalStateException("filename " + file, e));
                return null;
            }
        }
    }
}
