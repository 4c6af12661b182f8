/*
 * Renders a home-screen widget that shows the weather warnings for the location bound to each
 * widget id. Refreshes are queued through the WorkManager worker MyWorker, and taps on the
 * previous and next arrows reach onHandleIntent; both paths end in work, with a widget id and a
 * warning position. work first pushes a loading view, then loads warnings through
 * RegionWarningLoader and schedules the next refresh at the next expiry, or by the next midnight
 * when warnings are upcoming. It then chooses which warning to show, fits the title to the widget
 * width and pushes the final RemoteViews. In non-narrow layouts the list content comes from
 * UnwetterWidgetViewsService, driven by the extras put on an intent. On Android O and later the
 * service runs in the foreground with a low-priority notification.
 */
package de.syrero.unwetter.gm.service;

import android.app.IntentService;
import android.app.Notification;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.RemoteViews;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.work.BackoffPolicy;
import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import de.syrero.unwetter.gm.R;
import de.syrero.unwetter.gm.UnwetterActivity;
import de.syrero.unwetter.gm.util.WarningPageFragment;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.RegionLoader;
import unnamed.TextBitmapRenderer;
import unnamed.NotificationHelper;
import unnamed.LocationUtils;
import unnamed.AppConstants;
import unnamed.WidgetUtils;
import unnamed.WarningIconRenderer;
import unnamed.AppUtils;
import unnamed.ErrorReporter;
import unnamed.Severity;
import unnamed.WarningStore;
import unnamed.RegionWarningLoader;

/**
 * IntentService handles delivered intents one at a time on a background thread through
 * onHandleIntent, which is where the arrow-button taps built in work arrive.
 */
public class UnwetterWidgetServiceGingerbread extends IntentService implements AppConstants
{
    /**
     * Prefix for the arrow-button actions and for the WorkManager tags. Button actions append
     * "Previous_" or "Next_" plus the widget id, because intents that differ only in extras
     * compare equal, and FLAG_UPDATE_CURRENT would otherwise make one PendingIntent overwrite
     * another's position.
     */
    public static final String REFRESH_ACTION = "de.syrero.unwetter.gm.service.REFRESH_ACTION";
    /**
     * Key for both the intent extra and the WorkManager input that hold the index of the warning
     * to show; -1, or any index outside the list, lets work pick one itself.
     */
    public static final String KEY_POSITION = "position";
    /**
     * Set only when startForeground succeeded in onCreate, so onDestroy stops the foreground state
     * only when it was entered.
     */
    private boolean startedForeground = false;

    public UnwetterWidgetServiceGingerbread()
    {
        super(UnwetterWidgetServiceGingerbread.class.getName());
        // With redelivery on, the system restarts the service and hands the same intent over again
        // if the process dies before onHandleIntent finishes, so an arrow tap is not lost.
        setIntentRedelivery(true);
    }

    /**
     * Null or empty parts are skipped and the rest are joined with ". ", so missing fields leave
     * no doubled separators; for example "Berlin", null, "Gusts" gives "Berlin. Gusts".
     */
    private static void appendContentDescriptionPart(StringBuilder out, String part)
    {
        if (part == null || part.length() == 0)
            return;

        if (out.length() > 0)
            out.append(". ");
        out.append(part);
    }

    /**
     * Builds the accessibility text for the widget area, always in the order area, title, geo,
     * certainty, cancel, details, leaving out any that are null or empty.
     */
    private static String buildWidgetContentDescription(String area, String title, String geo, String certainty, String cancel, String details)
    {
        StringBuilder content = new StringBuilder();
        appendContentDescriptionPart(content, area);
        appendContentDescriptionPart(content, title);
        appendContentDescriptionPart(content, geo);
        appendContentDescriptionPart(content, certainty);
        appendContentDescriptionPart(content, cancel);
        appendContentDescriptionPart(content, details);
        return content.toString();
    }

    /**
     * size[1] (height) is passed here and size[0] (width) to isNarrow, both in the units
     * WidgetUtils.getWidgetSizes returns. 0, from a host that reports no size, is unknown and
     * keeps the normal layout.
     */
    private static boolean isSmall(int h)
    {
        // For example, a height of 80 is small, while 100 or more is not.
        return h > 0 && h < 100;
    }

    private static boolean isNarrow(int w)
    {
        return w > 0 && w < 100;
    }

    /**
     * Pushes an interim view with the refresh icon, while the warning content, the empty text, the
     * area icon (in narrow layouts) and both arrows are hidden and the title is cleared. work
     * calls this first, so the user sees progress while the loader runs. Tapping it opens the main
     * activity for this widget's location.
     */
    public static void loading(Context context, int appWidgetId)
    {
        final AppWidgetManager appWidgetManager;

        try
        {
            // getInstance can throw, for example while the system is not ready; the update is then
            // skipped and only a warning is logged.
            appWidgetManager = AppWidgetManager.getInstance(context);
        } catch (Exception e)
        {
            Log.w("Unwetter", "AppWidgetManager.getInstance", e);
            return;
        }

        if (appWidgetManager == null)
            return;

        // size[0] is the width and size[1] the height. The layout choice below is the same one
        // work makes, so the loading view and the final view use the same layout.
        int[] size = WidgetUtils.getWidgetSizes(context, appWidgetManager, appWidgetId);
        boolean small = isSmall(size[1]);
        boolean narrow = isNarrow(size[0]);
        float density = context.getResources().getDisplayMetrics().density;

        // Narrow wins over small: a widget 80 wide and 80 high gets widget_narrow, one 200 wide
        // and 80 high gets widget_small.
        RemoteViews remoteviews = new RemoteViews(context.getPackageName(), narrow ? R.layout.widget_narrow : small ? R.layout.widget_small : R.layout.widget);

        remoteviews.setViewVisibility(R.id.icon, View.VISIBLE);
        remoteviews.setViewVisibility(R.id.content, View.GONE);
        if (narrow)
        {
            remoteviews.setViewVisibility(R.id.area_icon, View.GONE);
        }
        remoteviews.setViewVisibility(R.id.empty, View.GONE);

        SharedPreferences prefs = WidgetUtils.getPrefs(context, appWidgetId);
        boolean black = false;
        // Theme 0 forces the black background, 2 (the default) follows AppUtils.isDarkTheme, and
        // any other value keeps the white background.
        int theme = prefs.getInt("widgetTheme_bg", 2);
        switch (theme)
        {
            case 2:
                if (AppUtils.isDarkTheme(context, "2"))
                    black = true;
                break;
            case 0:
                black = true;
                break;
        }
        remoteviews.setImageViewResource(android.R.id.background, black ? R.drawable.widget_shape_background_black : R.drawable.widget_shape_background_white);
        remoteviews.setImageViewResource(R.id.icon, black ? R.drawable.ic_autorenew_white_48dp : R.drawable.ic_autorenew_black_48dp);

        // The header is reset to the no-severity shape so the colour of the previously shown
        // warning does not stay visible while loading.
        remoteviews.setInt(R.id.title_box, "setBackgroundResource", R.drawable.widget_shape_header_none);

        // 22sp for the normal layout and 18sp for small or narrow ones, the same base sizes work
        // uses before fitting.
        remoteviews.setTextViewTextSize(R.id.title, TypedValue.COMPLEX_UNIT_SP, !small && !narrow ? 22 : 18);
        remoteviews.setInt(R.id.title, "setMaxLines", 1);
        // setViewPadding takes pixels, so the dp values are multiplied by the density; at density
        // 2.0 this gives 24 px horizontally and 8 px vertically.
        int paddingH = (int) (12 * density);
        int paddingV = (int) (4 * density);
        remoteviews.setViewPadding(R.id.title, paddingH, paddingV, paddingV, paddingV);
        remoteviews.setTextViewText(R.id.title, "");

        remoteviews.setViewVisibility(R.id.previous, View.GONE);
        remoteviews.setViewVisibility(R.id.next, View.GONE);

        final String locationId = LocationUtils.getLocationId(context, appWidgetId);

        // The "empty_" action plus the widget id keeps this intent distinct per widget, since
        // every PendingIntent here uses request code 0 and FLAG_UPDATE_CURRENT would otherwise
        // replace another widget's extras.
        final Intent mainActivity = new Intent("empty_" + appWidgetId, null, context, UnwetterActivity.class);
        mainActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mainActivity.putExtra("widget", true);
        mainActivity.putExtra("locationId", locationId);
        mainActivity.putExtra("appWidgetId", appWidgetId);

        PendingIntent mainPendingIntent = PendingIntent.getActivity(context, 0, mainActivity, PendingIntent.FLAG_UPDATE_CURRENT | AppUtils.getPendingIntentFlags(false));
        remoteviews.setOnClickPendingIntent(R.id.area, mainPendingIntent);

        remoteviews.setContentDescription(R.id.area, context.getString(R.string.widget_loading));

        appWidgetManager.updateAppWidget(appWidgetId, remoteviews);
    }

    /**
     * delay is an absolute time in milliseconds since the epoch, not a duration: schedule
     * subtracts the current time, so -1 or any past time runs at once.
     */
    public static void start(Context context, int appWidgetId, int position, long delay)
    {
        if (delay == -1)
        {
            MyWorker.schedule(context, appWidgetId, position, delay);
        } else
        {
            MyWorker.schedule(context, appWidgetId, position, delay);
        }
    }

    /**
     * Schedules a refresh for every widget bound to this location, each with position -1, so the
     * shown warning is chosen again rather than kept.
     */
    public static void start(Context context, String locationId, long delay)
    {
        int appWidgetIds[] = LocationUtils.getWidgetIds(context, locationId);
        if (appWidgetIds != null && appWidgetIds.length != 0)
        {
            for (int appWidgetId : appWidgetIds)
            {
                start(context, appWidgetId, -1, delay);
            }
        }
    }

    /**
     * Schedules a refresh for each widget of each known location, all for the same absolute time.
     */
    public static void startAll(Context context, long delay)
    {
        for (String locationId : LocationUtils.getLocationIds(context))
        {
            start(context, locationId, delay);
        }
    }

    /**
     * Runs synchronously on the calling background thread, either the worker's or the
     * IntentService's. The order matters: the loading view goes first, the next refresh is
     * scheduled before drawing, and the view is pushed only after a warning has been chosen.
     * Failures after the loading view are logged and reported, leaving that view in place.
     */
    public static void work(Context context, int appWidgetId, int position)
    {
        loading(context, appWidgetId);

        final String locationId = LocationUtils.getLocationId(context, appWidgetId);

        try
        {
            final AppWidgetManager appWidgetManager;

            try
            {
                appWidgetManager = AppWidgetManager.getInstance(context);
            } catch (Exception e)
            {
                Log.w("Unwetter", "AppWidgetManager.getInstance", e);
                return;
            }

            if (appWidgetManager == null)
                return;

            // 0 and Long.MAX_VALUE both mean the loader gave no expiry; neither is ever scheduled.
            long notifyAt = 0;
            boolean upcoming = false;
            long now = System.currentTimeMillis();
            List<JSONObject> warningsList = null;
            String regionIds[] = null;
            String regionNames[] = null;
            try
            {
                // A failure while loading is logged and reported and ends the update, so the
                // widget keeps the loading view pushed above.
                final RegionWarningLoader warningsLoader = new RegionWarningLoader(context, locationId);
                warningsLoader.refresh(false);
                warningsList = warningsLoader.getWarnings();
                regionIds = warningsLoader.getRegionIds();
                regionNames = warningsLoader.getRegionLabels();
                notifyAt = warningsLoader.getNextExpiry();
                upcoming = warningsLoader.isUpcoming();
            } catch (Throwable e)
            {
                Log.w("Unwetter", e);
                ErrorReporter.getInstance().logError(e);
                return;
            }

            try
            {
                if (upcoming)
                {
                    // upcoming warnings need a refresh at the latest by the next midnight
                    Calendar c = Calendar.getInstance();
                    // Moves to the next day and then zeroes the time fields, so a run at 15:30
                    // gives 00:00:00.000 of the following day.
                    c.add(Calendar.DAY_OF_YEAR, 1);
                    c.set(Calendar.HOUR_OF_DAY, c.getActualMinimum(Calendar.HOUR_OF_DAY));
                    c.set(Calendar.MINUTE, c.getActualMinimum(Calendar.MINUTE));
                    c.set(Calendar.SECOND, c.getActualMinimum(Calendar.SECOND));
                    c.set(Calendar.MILLISECOND, c.getActualMinimum(Calendar.MILLISECOND));
                    long nextMidnight = c.getTimeInMillis();
                    // Midnight replaces the expiry when there is none, or when midnight comes
                    // sooner: an expiry two days ahead becomes midnight, while one at 20:00 today
                    // is kept.
                    if (notifyAt == 0 || notifyAt == Long.MAX_VALUE || ((notifyAt > 0 && notifyAt < Long.MAX_VALUE) && nextMidnight < notifyAt))
                    {
                        notifyAt = nextMidnight;
                    }
                }

                // Only finite times still in the future are scheduled, passed as the absolute time
                // schedule expects; this replaces any refresh already queued for this widget,
                // because schedule cancels by the widget's tag.
                if (notifyAt > 0 && notifyAt < Long.MAX_VALUE && notifyAt > now)
                    start(context, appWidgetId, -1, notifyAt);
            } catch (Throwable e)
            {
                Log.w("Unwetter", e);
                ErrorReporter.getInstance().logError(e);
                return;
            }

            // A null list is treated as empty so the size checks below need no null handling.
            if (warningsList == null)
            {
                warningsList = new ArrayList<>(0);
            }

            // An in-range position comes from an arrow tap or a scheduled request; that warning is
            // kept and marked as seen, and automatic choice is skipped.
            if (position >= 0 && position < warningsList.size())
            {
                if (position >= 0 && position < warningsList.size())
                {
                    WarningStore warningStore = new WarningStore(context);
                    try
                    {
                        warningStore.openDatabase();
                        warningStore.markSeen(warningsList.get(position));
                    } finally
                    {
                        // Closing in finally releases the database even when markSeen throws.
                        warningStore.close();
                    }
                }
            } else
            {
                // pick the most severe active warning, then any real warning, then a cancellation
                Calendar nowCalendar = Calendar.getInstance();
                nowCalendar.setTimeInMillis(now);
                // Starting at -1 lets any active non-cancellation warning with severity 0 or more
                // win, while entries with no severity never do. The strict comparison keeps the
                // first of equal severities: active severities 2, 3, 3 give position 1. A
                // non-numeric severity makes parseInt throw, which ends the update through the
                // outer catch.
                int maxSeverity = -1;
                for (int j = 0; j < warningsList.size(); j++)
                {
                    JSONObject warning = warningsList.get(j);
                    if (!WarningPageFragment.isActive(nowCalendar, warning))
                        continue;

                    String s = warning.optString("severity");
                    final int severity;
                    if (s != null && !s.equals(""))
                    {
                        severity = Integer.parseInt(s);
                    } else
                    {
                        severity = -1;
                    }
                    String cancellation = warning.optString("cancellation");
                    boolean isCancellation = cancellation != null && Boolean.parseBoolean(cancellation);
                    if (!isCancellation && severity > maxSeverity)
                    {
                        maxSeverity = severity;
                        position = j;
                    }
                }
                // Second choice, when no active warning qualified: the first entry whose severity
                // is not "-1" and which is not a cancellation, active or not.
                if (position < 0 || position >= warningsList.size())
                {
                    for (int j = 0; j < warningsList.size(); j++)
                    {
                        JSONObject warning = warningsList.get(j);
                        String severity = warning.optString("severity");
                        boolean isDummy = severity != null && severity.equals("-1");
                        String cancellation = warning.optString("cancellation");
                        boolean isCancellation = cancellation != null && Boolean.parseBoolean(cancellation);
                        if (!isDummy && !isCancellation)
                        {
                            position = j;
                            break;
                        }
                    }
                }
                // Third choice: the first cancellation in the list.
                if (position < 0 || position >= warningsList.size())
                {
                    for (int j = 0; j < warningsList.size(); j++)
                    {
                        JSONObject warning = warningsList.get(j);
                        String cancellation = warning.optString("cancellation");
                        boolean isCancellation = cancellation != null && Boolean.parseBoolean(cancellation);
                        if (isCancellation)
                        {
                            position = j;
                            break;
                        }
                    }
                }
                // Last fallback is 0; for an empty list index 0 is never read, since the warning
                // block below runs only when the list is not empty.
                if (position < 0 || position >= warningsList.size())
                {
                    position = 0;
                }
            }

            // Sizes are read again and mapped to a layout exactly as in loading, so the final view
            // replaces the loading view in the same layout.
            int[] size = WidgetUtils.getWidgetSizes(context, appWidgetManager, appWidgetId);
            boolean small = isSmall(size[1]);
            boolean narrow = isNarrow(size[0]);

            RemoteViews remoteviews = new RemoteViews(context.getPackageName(), narrow ? R.layout.widget_narrow : small ? R.layout.widget_small : R.layout.widget);

            // Intent for the RemoteViewsService that fills R.id.content; the extras added below
            // carry the texts of the chosen warning, and "filled" tells whether any warning
            // exists.
            final Intent intent = new Intent(context, UnwetterWidgetViewsService.class);
            intent.setAction("none");
            intent.putExtra("appWidgetId", appWidgetId);
            intent.putExtra("position", position);
            intent.putExtra("filled", warningsList.size() > 0);

            Intent mainActivity;

            boolean black = false;
            SharedPreferences prefs = WidgetUtils.getPrefs(context, appWidgetId);
            int theme = prefs.getInt("widgetTheme_bg", 2);
            switch (theme)
            {
                case 2:
                    if (AppUtils.isDarkTheme(context, "2"))
                        black = true;
                    break;
                case 0:
                    black = true;
                    break;
            }

            // Stays null for placeholder entries and an empty list; the narrow icon then shows "-"
            // instead of a warning icon.
            String warningTypeId = null;

            remoteviews.setViewVisibility(R.id.icon, View.GONE);

            // Defaults describe the empty state: the no-warnings text, the placeholder flag set,
            // an empty region name and the neutral header.
            String content = context.getString(R.string.widget_no_warnings);
            boolean placeholder = true;
            String regionName = "";
            int colorId = R.drawable.widget_shape_header_none;
            if (warningsList.size() > 0)
            {
                placeholder = false;
                try
                {
                    JSONObject warning = warningsList.get(position);
                    String regionId = warning.getString("regionId");
                    String regionId_ = regionId;
                    // A regionId of "-1" marks a warning tied to a polygon; the id looked up in
                    // the region list is then derived from the polygon by
                    // RegionLoader.withDashPrefix.
                    if (regionId.equals("-1"))
                    {
                        String polygon = warning.optString("polygon");
                        regionId_ = RegionLoader.withDashPrefix(polygon);
                    }
                    String s = warning.optString("severity");
                    // Severity "-1" marks a placeholder entry: the widget shows the empty state
                    // but keeps this entry's region name and header.
                    placeholder = s != null && s.equals("-1");
                    String name = null;
                    // regionIds and regionNames are parallel arrays; a linear search takes the
                    // name at the matching index, the last match winning, and falls back to the
                    // unknown-region text.
                    for (int i = 0; i < regionIds.length; i++)
                    {
                        String id = regionIds[i];
                        if (id.equals(regionId_))
                        {
                            name = regionNames[i];
                        }
                    }
                    if (name == null)
                    {
                        name = context.getString(R.string.widget_region_unknown);
                    }
                    regionName = name;
                    colorId = Severity.getHeaderDrawable(context, warning);
                    // The action makes each shown warning's PendingIntent distinct: widget 7,
                    // region "123", published 1000 and type "51" give "7_123_1000_51", while a
                    // placeholder gives "7_123".
                    mainActivity = new Intent(appWidgetId + "_" + regionId + (placeholder ? "" : ("_" + warning.getLong("published") + "_" + warning.getString("warningTypeId"))), null, context, UnwetterActivity.class);
                    mainActivity.putExtra("regionId", regionId_);
                    mainActivity.putExtra("otherRegionIds", regionIds);
                    mainActivity.putExtra("otherRegionNames", regionNames);
                    if (!placeholder)
                    {
                        warningTypeId = warning.optString("warningTypeId");
                        String details = WarningPageFragment.getTitle(context, warning);
                        String geo = WarningPageFragment.getGeoText(warning.optString("geoType"), context);
                        // Two variants of the time text are used: the false variant goes into the
                        // accessibility text, the true variant goes to the list as "fromTill".
                        String certainty = WarningPageFragment.getCertaintyText(context, warning.optString("certainty"), warning.optString("cancellation"));
                        String cancellation = WarningPageFragment.getTimeText(context, warning, false);
                        String text = warning.optString("warningText");
                        intent.putExtra("title", details);
                        intent.putExtra("geo", geo);
                        intent.putExtra("fromTill", WarningPageFragment.getTimeText(context, warning, true));
                        intent.putExtra("certainty", certainty);
                        intent.putExtra("text", text);
                        intent.putExtra("type", warningTypeId);
                        intent.putExtra("black", black);
                        intent.putExtra("small", small);
                        content = buildWidgetContentDescription(name, details, geo, certainty, cancellation, text);
                        mainActivity.putExtra("published", warning.getLong("published"));
                        mainActivity.putExtra("warningTypeId", warning.getString("warningTypeId"));
                    }
                } catch (JSONException e)
                {
                    // A missing required field turns into an IllegalStateException, which the
                    // outer catch logs, leaving the loading view shown.
                    throw new IllegalStateException("Exception occured when parsing warning", e);
                }
            } else
            {
                // Same "empty_" action as in loading, so the loading view and this one share one
                // PendingIntent per widget.
                mainActivity = new Intent("empty_" + appWidgetId, null, context, UnwetterActivity.class);
            }

            // The placeholder state and the list are mutually exclusive: exactly one of the empty
            // text and the content list is visible.
            remoteviews.setViewVisibility(R.id.empty, placeholder ? View.VISIBLE : View.GONE);
            remoteviews.setViewVisibility(R.id.content, placeholder ? View.GONE : View.VISIBLE);

            if (small)
                remoteviews.setTextViewTextSize(R.id.empty, TypedValue.COMPLEX_UNIT_DIP, 16);
            if (placeholder)
            {
                remoteviews.setTextViewText(R.id.empty, context.getString(R.string.widget_no_warnings));

                // For a placeholder entry the description is the region name plus the no-warnings
                // text; for an empty list the region name is empty, so only the no-warnings text
                // remains.
                content = buildWidgetContentDescription(regionName, context.getString(R.string.widget_no_warnings), null, null, null, null);
            }

            float density = context.getResources().getDisplayMetrics().density;

            int textSize = !small && !narrow ? 22 : 18;
            remoteviews.setTextViewTextSize(R.id.title, TypedValue.COMPLEX_UNIT_SP, textSize);

            boolean twoLines = false;

            // Title fitting runs only when the host reported a width; otherwise the base size and
            // one line are kept.
            if (size[0] > 0)
            {
                // width taken by the arrow buttons and margins
                int arrowsWidth = 0;

                // Reserves 42 dp per visible arrow plus 18 dp of margin. With several warnings,
                // position 0 shows only next (60 dp in all), while middle and last positions show
                // both, since next stays visible but disabled at the end (102 dp). A single
                // warning reserves 18 dp.
                if (warningsList.size() > 1)
                {
                    if (position > 0)
                        arrowsWidth += 42;
                    if (position < warningsList.size() - 1)
                        arrowsWidth += 42;
                    else if (position > 0)
                        arrowsWidth += 42;
                }
                arrowsWidth += 18;

                // Pixels left for the title; for 250 dp at density 2.0 with both arrows, (250 -
                // 102) * 2 = 296 px.
                float titleW = size[0] * density - arrowsWidth * density;

                Paint paint = new Paint();
                paint.setTypeface(Typeface.DEFAULT);

                paint.setTextSize(textSize * density);

                // Steps down one sp at a time from the base size: if 22 does not fit but 19 does,
                // the title gets 19sp. If even 12sp is too wide, 12sp is kept and the title may
                // wrap onto two lines.
                if (paint.measureText(regionName) > titleW)
                {
                    // shrink the title until it fits, down to 12sp; beyond that use two lines
                    for (int fittedSize = textSize - 1; fittedSize >= 12; fittedSize--)
                    {
                        paint.setTextSize(fittedSize * density);
                        float fittedWidth = paint.measureText(regionName);
                        if (fittedWidth <= titleW || fittedSize == 12)
                        {
                            remoteviews.setTextViewTextSize(R.id.title, TypedValue.COMPLEX_UNIT_SP, fittedSize);
                            if (fittedWidth > titleW && fittedSize == 12)
                                twoLines = true;
                            break;
                        }
                    }
                }
            }

            int paddingH = (int) (12 * density);
            int paddingRight = (int) (4 * density);
            // Vertical padding is 6 dp on SDK 36 and later and 4 dp before; a two-line title also
            // widens the left padding to 14 or 9 dp.
            int paddingV = (int) ((AppUtils.getSdkInt() >= 36 ? 6 : 4) * density);

            if (twoLines)
            {
                remoteviews.setInt(R.id.title, "setMaxLines", 2);
                paddingH = (int) ((AppUtils.getSdkInt() >= 36 ? 14 : 9) * density);
            } else
            {
                remoteviews.setInt(R.id.title, "setMaxLines", 1);
            }
            remoteviews.setViewPadding(R.id.title, paddingH, paddingV, paddingRight, paddingV);

            remoteviews.setTextViewText(R.id.title, regionName);

            // Header background from Severity.getHeaderDrawable for the chosen warning, or the
            // neutral shape when the list is empty.
            remoteviews.setInt(R.id.title_box, "setBackgroundResource", colorId);

            // Narrow layouts show an icon instead of the list. Inside this branch narrow is true,
            // so the bitmap is 48 in size with text size 46, drawn white on black or black on
            // white.
            if (narrow)
            {
                int side = narrow ? 48 : small ? 18 : 20;
                int iconTextSize = narrow ? 46 : small ? 16 : 18;
                int txtColor = black ? Color.WHITE : Color.BLACK;
                Bitmap areaIcon = placeholder ? TextBitmapRenderer.createTextBitmap("-", null, side, iconTextSize, density, txtColor, 0) : WarningIconRenderer.createIcon(context, warningTypeId, side, iconTextSize, txtColor);
                remoteviews.setImageViewBitmap(R.id.area_icon, areaIcon);
                remoteviews.setViewVisibility(R.id.area_icon, View.VISIBLE);
            }

            // Extras shared by both intent variants, which the main activity receives together
            // with the region extras set above.
            mainActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mainActivity.putExtra("widget", true);
            mainActivity.putExtra("locationId", locationId);
            mainActivity.putExtra("appWidgetId", appWidgetId);

            PendingIntent mainPendingIntent = PendingIntent.getActivity(context, 0, mainActivity, PendingIntent.FLAG_UPDATE_CURRENT | AppUtils.getPendingIntentFlags(false));
            remoteviews.setOnClickPendingIntent(R.id.area, mainPendingIntent);

            remoteviews.setContentDescription(R.id.area, content);

            // previous shows only past position 0. next stays visible at the last position but is
            // disabled and tinted white there, which matches the arrow width reserved above.
            if (warningsList.size() > 1)
            {
                remoteviews.setViewVisibility(R.id.previous, position > 0 ? View.VISIBLE : View.GONE);
                remoteviews.setViewVisibility(R.id.next, position < warningsList.size() - 1 || position > 0 ? View.VISIBLE : View.GONE);
                remoteviews.setBoolean(R.id.next, "setEnabled", position < warningsList.size() - 1);

                int arrowResId = narrow ? R.drawable.chevron_right_24dp : R.drawable.chevron_right_36dp;
                Bitmap arrow = NotificationHelper.drawableToBitmap(context, arrowResId);
                // The chevron points right in its drawable and is mirrored for right-to-left
                // layouts so it points toward the next entry.
                if (context.getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL)
                    arrow = AppUtils.flipHorizontally(arrow);
                if (position == warningsList.size() - 1 && position > 0)
                {
                    arrow = NotificationHelper.tintBitmapWhite(arrow);
                }
                remoteviews.setImageViewBitmap(R.id.next, arrow);

                // Right padding is 8 dp for narrow layouts on SDK 36 and later, and 6 dp
                // otherwise.
                remoteviews.setViewPadding(R.id.next, 0, 0, (int) ((narrow && AppUtils.getSdkInt() >= 36 ? 8 : 6) * density), 0);

                // Arrow taps come back to this service with position - 1 or + 1; previous is
                // hidden at 0 and next disabled at the end, so the visible buttons send in-range
                // positions.
                Intent buttonIntent = new Intent(UnwetterWidgetServiceGingerbread.REFRESH_ACTION + "Previous_" + Integer.toString(appWidgetId), null, context, UnwetterWidgetServiceGingerbread.class);
                buttonIntent.putExtra("appWidgetId", appWidgetId);
                buttonIntent.putExtra(KEY_POSITION, position - 1);
                remoteviews.setOnClickPendingIntent(R.id.previous, AppUtils.getServicePendingIntent(context, 0, buttonIntent, PendingIntent.FLAG_UPDATE_CURRENT | AppUtils.getPendingIntentFlags(false)));

                buttonIntent = new Intent(UnwetterWidgetServiceGingerbread.REFRESH_ACTION + "Next_" + Integer.toString(appWidgetId), null, context, UnwetterWidgetServiceGingerbread.class);
                buttonIntent.putExtra("appWidgetId", appWidgetId);
                buttonIntent.putExtra(KEY_POSITION, position + 1);
                remoteviews.setOnClickPendingIntent(R.id.next, AppUtils.getServicePendingIntent(context, 0, buttonIntent, PendingIntent.FLAG_UPDATE_CURRENT | AppUtils.getPendingIntentFlags(false)));
            } else
            {
                remoteviews.setViewVisibility(R.id.previous, View.GONE);
                remoteviews.setViewVisibility(R.id.next, View.GONE);
            }

            remoteviews.setImageViewResource(android.R.id.background, black ? R.drawable.widget_shape_background_black : R.drawable.widget_shape_background_white);

            // setData with the intent's own URI makes each adapter intent unique, so the system
            // does not reuse a list built for another widget or position; taps on list items use
            // the same PendingIntent as the area.
            if (!placeholder && !narrow)
            {
                intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));
                remoteviews.setRemoteAdapter(appWidgetId, R.id.content, intent);
                remoteviews.setPendingIntentTemplate(R.id.content, mainPendingIntent);
            }

            // ARGB colours for the empty text: light grey on the black background, dark grey on
            // the white one.
            remoteviews.setTextColor(R.id.empty, black ? 0xffBBBBBB : 0xff555555);

            appWidgetManager.updateAppWidget(appWidgetId, remoteviews);

        } catch (Throwable e)
        {
            // Any failure here is logged and reported; the widget keeps the last view pushed,
            // usually the loading view.
            Log.w("Unwetter", e);
            ErrorReporter.getInstance().logError(e);
        }
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // From Android O on, a started service must enter the foreground, so channels are created
        // and a low-priority notification is shown. If startForeground throws, the error is
        // dropped and startedForeground stays false.
        if (AppUtils.getSdkInt() >= Build.VERSION_CODES.O)
        {
            AppUtils.createNotificationChannels(this);
            Notification notification = new NotificationCompat.Builder(this, AppUtils.getNotificationChannelId(this, null,
                    "-1"))
                    .setPriority(NotificationCompat.PRIORITY_LOW)
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(R.drawable.ic_widget_notification)
                    .setContentTitle(getString(R.string.widget_service_title))
                    .build();

            try
            {
                startForeground(1340, notification);
                startedForeground = true;
            } catch (Exception e)
            {
            }
        }
    }

    @Override
    public void onDestroy()
    {
        if (startedForeground)
        {
            // true also removes the foreground notification.
            stopForeground(true);
        }

        super.onDestroy();
    }

    @Override
    public void onHandleIntent(@Nullable Intent intent)
    {
        // Both extras default to -1; a position of -1 makes work choose the warning itself.
        int appWidgetId;
        appWidgetId = intent.getIntExtra("appWidgetId", -1);

        int position;
        position = intent.getIntExtra(KEY_POSITION, -1);

        work(this, appWidgetId, position);
    }

    @Override
    public void onStart(@Nullable Intent intent, int startId)
    {
        // IntentService queues the intent here for onHandleIntent on its worker thread.
        super.onStart(intent, startId);
    }

    /**
     * WorkManager runs doWork on a background thread, which lets refreshes survive process death
     * and be queued for a later time.
     */
    public static class MyWorker extends Worker
    {
        public MyWorker(Context context, WorkerParameters workerParams)
        {
            super(context, workerParams);
        }

        /**
         * delay is an absolute time: now + 60000 gives an initial delay of about 60 s, while -1 or
         * a past time gives 0. The tag combines package, action and widget id, and cancelling by
         * it first leaves only the newest request pending for that widget.
         */
        public static void schedule(Context context, int appWidgetId, int position, long delay)
        {
            Data.Builder builder = new Data.Builder();
            builder.putInt("appWidgetId", appWidgetId);
            builder.putInt(KEY_POSITION, position);
            Data inputData = builder.build();

            String tag = context.getPackageName() + "_" + REFRESH_ACTION + "_" + appWidgetId;

            WorkManager workManager = WorkManager.getInstance(context);
            workManager.cancelAllWorkByTag(tag);

            long initialDelay = delay - System.currentTimeMillis();
            if (initialDelay < 0)
            {
                initialDelay = 0;
            }

            OneTimeWorkRequest.Builder requestBuilder = new OneTimeWorkRequest.Builder(MyWorker.class)
                    .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 150, TimeUnit.SECONDS)
                    .setInitialDelay(initialDelay, TimeUnit.MILLISECONDS)
                    .setInputData(inputData)
                    .addTag(tag);

            OneTimeWorkRequest dataUpdate = requestBuilder.build();

            workManager.enqueue(dataUpdate);
        }

        @Override
        public Result doWork()
        {
            Data inputData = getInputData();
            Context context = getApplicationContext();

            // Work enqueued without a widget id completes without doing anything.
            if (!inputData.getKeyValueMap().containsKey("appWidgetId"))
                return Result.success();

            int appWidgetId = inputData.getInt("appWidgetId", -1);
            int position = inputData.getInt(KEY_POSITION, -1);

            // Success is returned once work returns, so WorkManager does not retry a refresh whose
            // errors work has already logged and reported.
            work(context, appWidgetId, position);

            return Result.success();
        }
    }
}
