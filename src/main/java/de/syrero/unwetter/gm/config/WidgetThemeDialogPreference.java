/*
 * Keeps one widget's theme and location as a preference row whose key ends in the widget id. The
 * constructor parses that id and calls refresh, which loads the stored values into the fields and
 * the summary. A dialog changes the fields through setThemeAndLocation without storing anything.
 * Only persistValue writes them, once the change listener accepts; it then reloads and asks the
 * widget provider to redraw that one widget. setPersistent(false) keeps the base preference from
 * storing under its own key, since the values live in the widget's own preferences and in
 * LocationUtils.
 */
package de.syrero.unwetter.gm.config;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;

import androidx.preference.DialogPreference;

import de.syrero.unwetter.gm.R;

import unnamed.LocationUtils;
import unnamed.WidgetUtils;

/**
 * The theme (0 dark, 1 light, 2 as the app) and the location of one widget, keyed "widget_" plus
 * the widget id. The dialog hands both in with setThemeAndLocation; persistValue stores them.
 */
public class WidgetThemeDialogPreference extends DialogPreference {
    public int widgetId;
    public int theme = 2;
    public String locationId;

    public WidgetThemeDialogPreference(Context context, String key) {
        super(context, null);
        setKey(key);
        setPersistent(false);
        // The key must start with the seven characters of "widget_". So "widget_42" gives 42, and
        // a key with no number after them throws NumberFormatException.
        widgetId = Integer.parseInt(key.substring(7));
        refresh();
    }

    /** Reads the stored theme and location again and shows them as the summary. */
    public void refresh() {
        theme = WidgetUtils.getPrefs(getContext(), widgetId).getInt("widgetTheme_bg", 2);
        locationId = LocationUtils.getLocationId(getContext(), widgetId);
        String[] themes = {getContext().getString(R.string.widget_theme_dark),
                getContext().getString(R.string.widget_theme_light),
                getContext().getString(R.string.widget_theme_auto)};
        // A stored theme outside 0..2, such as 5, is shown with the third label instead of failing
        // on the array index. The field itself keeps the stored value.
        setSummary(LocationUtils.getName(getContext(), locationId)
                + " · " + themes[theme >= 0 && theme < themes.length ? theme : 2]);
    }

    public void setThemeAndLocation(int theme, String locationId) {
        this.theme = theme;
        this.locationId = locationId;
    }

    /** Stores the theme in the widget's file, ties the widget to the location and redraws it. */
    public void persistValue() {
        // The listener gets a two-element array of theme and location. If it returns false, both
        // stores stay untouched and the fields keep the unsaved choice.
        if (!callChangeListener(new Object[]{theme, locationId})) {
            return;
        }
        WidgetUtils.getPrefs(getContext(), widgetId).edit().putInt("widgetTheme_bg", theme).apply();
        LocationUtils.setWidgetLocation(getContext(), widgetId, locationId);
        // Reloads from the stores so that the fields and summary match what was just written.
        refresh();
        // The widget provider redraws the widget on its update broadcast.
        getContext().sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                .setPackage(getContext().getPackageName())
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{widgetId}));
    }
}
