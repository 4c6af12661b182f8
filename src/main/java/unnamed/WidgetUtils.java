package unnamed;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class WidgetUtils {

	/**
	 * Get the name of the shared preferences to use. For a widget ID of
	 * -1 use a global name, otherwise one with the widget ID.
	 * 
	 * @param context
	 *            application context to use
	 * @param widgetId
	 *            id of the widget to get the shared preferences for
	 * @return name of the shared preferences file to use
	 */
	public static String getPrefsName(Context context, int widgetId) {
		if (widgetId == -1)
			return "MRain";
		return "MRain_" + widgetId;
	}

	/**
	 * Get the shared preferences to use. For a widget ID of
	 * -1 use a global name, otherwise one with the widget ID.
	 * 
	 * @param context
	 *            application context to use
	 * @param widgetId
	 *            id of the widget to get the shared preferences for
	 * @return the shared preferences
	 */
	public static SharedPreferences getPrefs(Context context, int widgetId) {
		return context.getSharedPreferences(getPrefsName(context, widgetId),
				Context.MODE_PRIVATE);
	}

	/**
	 * Get width and height of a widget.
	 * 
	 * @param context
	 *            activity to use
	 * @param mgr
	 *            AppWidgetManager, or null if you want to create one
	 * @param widgetId
	 *            id of widget to get the size of
	 * @return {width, height}
	 */
	public static int[] getWidgetSizes(Context context, AppWidgetManager mgr,
			int widgetId) {
		if (mgr == null)
			mgr = AppWidgetManager.getInstance(context);
		boolean landscape = (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE);
		int[] result = new int[2];
		Bundle options = mgr.getAppWidgetOptions(widgetId);
		if (landscape) {
			result[0] = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH);
			result[1] = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT);
		} else {
			result[0] = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);
			result[1] = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT);
		}
		return result;
	}
	public static int[] getWidgetIds(Context context) {
		try {
			Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setPackage(context.getPackageName());
			List<ResolveInfo> providers = context.getPackageManager().
					queryBroadcastReceivers(intent, PackageManager.MATCH_ALL);

			if ( providers != null && providers.size() != 0 ) {
				AppWidgetManager widgetManager = AppWidgetManager.getInstance(context);
				if ( widgetManager == null )
					return new int[]{};
				ArrayList<Integer> allWidgets = new ArrayList<>();

				for ( ResolveInfo ri : providers ) {

					int[] widgets = widgetManager.getAppWidgetIds(
							new ComponentName(context, ri.activityInfo.name));
					if ( widgets != null ) {
						for ( int i : widgets ) {
							allWidgets.add(i);
						}
					}
				}

				int[] widgetIds = new int[allWidgets.size()];
				for ( int i = 0; i < widgetIds.length; i++ )
					widgetIds[i] = allWidgets.get(i);

				return widgetIds;
			}
			else {
				return new int[]{};
			}
		}
		catch ( Throwable e ) {
			Log.w("AppCore", "AppWidgetManager.getInstance", e);
			return new int[]{};
		}
	}
	public static int[] getWidgetIdsFor(Context context, Class<?> widgetClass) {
		try {
			AppWidgetManager widgetManager = AppWidgetManager.getInstance(context);
			if ( widgetManager == null )
				return new int[]{};
			int[] widgetIds = widgetManager.getAppWidgetIds(new ComponentName(context, widgetClass));
			Arrays.sort(widgetIds);
			return widgetIds;
		}
		catch (Throwable e) {
			Log.w("AppCore", "AppWidgetManager.getInstance", e);
			return new int[]{};
		}
	}
	public static boolean hasWidgets(Context context, String name) {
		int[] ids = LocationUtils.getWidgetIds(context, name);
		return ids.length > 0;
	}

}
