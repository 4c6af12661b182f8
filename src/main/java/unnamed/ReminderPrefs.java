/*
 * Keeps one reminder window per key in SharedPreferences. scheduleReminders stores a start time,
 * an end time and a zero count under names suffixed with the key. The checks compare the current
 * time with that window, in some cases extended by a week of grace. Instances are cached per key
 * in a static map, so repeated lookups share one object and its editor.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;

public class ReminderPrefs implements Constants {
	public static HashMap<String, ReminderPrefs> instances = new HashMap<>(1);
	public String key;
	public Context context;
	public SharedPreferences prefs;
	public SharedPreferences.Editor editor;

	/**
	 * The context passed first for a key stays with the cached instance; later contexts are
	 * ignored.
	 */
	public static ReminderPrefs getInstance(Context context, String key) {
		synchronized (instances) {
			ReminderPrefs instance = instances.get(key);

			if (instance == null) {
				instance = new ReminderPrefs(context, key);
				instances.put(key, instance);
			}

			return instance;
		}

	}

	public ReminderPrefs(Context context, String key) {
		this.context = context;
		this.key = key;
		prefs = LocationUtils.getPreferences(context, null);
		editor = prefs.edit();
	}

	public int getReminderCount() {
		return prefs.getInt("tmplict_reminders_" + key, 0);
	}

	public boolean isReminderDue() {
		long start = prefs.getLong("tmplicf_" + key, -1L);
		long end = prefs.getLong("tmplict_" + key, -1L);
		boolean isDue = false;
		// Unset times read as -1, so a key with no scheduled window is never due.
		if (start > 0L && end > 0L) {
			long now = System.currentTimeMillis();
			if (now >= start && now > end) {
				isDue = true;
			}
		}

		return isDue;
	}

	public boolean isExpired() {
		long start = prefs.getLong("tmplicf_" + key, -1L);
		long end = prefs.getLong("tmplict_" + key, -1L);
		boolean isExpired = false;
		if (start > 0L && end > 0L) {
			long now = System.currentTimeMillis();
			// 604800000 ms is seven days, so expiry comes a week after the end. While a window is
			// set and has started, isWithinGrace is exactly the opposite of this check.
			end += 604800000L;
			if (now >= start && now > end) {
				isExpired = true;
			}
		}

		return isExpired;
	}

	public boolean isWithinGrace() {
		long start = prefs.getLong("tmplicf_" + key, -1L);
		long end = prefs.getLong("tmplict_" + key, -1L);
		boolean withinGrace = false;
		if (start > 0L && end > 0L) {
			long now = System.currentTimeMillis();
			end += 604800000L;
			if (now >= start && now <= end) {
				withinGrace = true;
			}
		}

		return withinGrace;
	}

	public void incrementReminderCount() {
		int count = prefs.getInt("tmplict_reminders_" + key, 0) + 1;
		SharedPreferences.Editor entries = prefs.edit();
		entries.putInt("tmplict_reminders_" + key, count);
		entries.apply();
	}

	public void clearReminders() {
		editor.remove("tmplicf_" + key);
		editor.remove("tmplict_" + key);
		editor.remove("tmplict_reminders_" + key);
		editor.apply();
	}

	public void scheduleReminders(long duration) {
		long fromTime = System.currentTimeMillis() - 1000L;
		// The sign of duration is dropped: both 5000 and -5000 put the end 5000 ms after the
		// start, and the start itself is one second before now.
		long end = duration < 0L ? -duration + fromTime : duration + fromTime;
		editor.putLong("tmplicf_" + key, fromTime);
		editor.putLong("tmplict_" + key, end);
		editor.putInt("tmplict_reminders_" + key, 0);
		editor.apply();
	}
}
