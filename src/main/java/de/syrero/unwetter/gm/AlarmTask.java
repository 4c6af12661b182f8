package de.syrero.unwetter.gm;

import android.content.SharedPreferences;
import android.os.Handler;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.LinkedList;
import java.util.List;

import unnamed.CheckResult;
import unnamed.DiagnoseProblem;
import unnamed.IconTextUpdateTask;
import unnamed.ImageTextRenderer;
import unnamed.LocationUtils;
import unnamed.TextEntry;

/**
 * The diagnose row "alarm": checks the alarm settings of each location. A location whose alarms are
 * switched off, that alarms on no weekday or that has no warning type chosen gives an entry with a
 * hint where to change it.
 */
public class AlarmTask extends IconTextUpdateTask
{
	UnwetterDiagnose diagnose;

	public AlarmTask(UnwetterDiagnose diagnose, ImageView iconView, TextView textView, Handler handler, ImageTextRenderer updater, Runnable callback)
	{
		super(iconView, textView, handler, updater, callback);
		this.diagnose = diagnose;
	}

	@Override
	public CheckResult doInBackground(Void... params)
	{
		List<TextEntry> list = new LinkedList<>();
		boolean success = true;

		for(String id : diagnose.locationIds)
		{
			SharedPreferences preferences = LocationUtils.getPreferences(diagnose, id);
			String name = LocationUtils.getName(diagnose, id);
			String detail = diagnose.getString(R.string.diagnose_alarm_settings);

			if(!preferences.getBoolean("enable_cb", true))
			{
				list.add(new DiagnoseProblem("alarm " + id, String.format(diagnose.getString(R.string.diagnose_alarm_off), name), detail));
				success = false;
			}
			// bit 0 to 6: the weekdays on which alarms are given
			if((preferences.getInt("weekdays", 127) & 127) == 0)
			{
				list.add(new DiagnoseProblem("weekdays " + id, String.format(diagnose.getString(R.string.diagnose_alarm_weekdays), name), detail));
				success = false;
			}
			// a stored, empty filter lets no warning type through
			if(preferences.contains("filter_cb") && preferences.getString("filter_cb", "").trim().length() == 0)
			{
				list.add(new DiagnoseProblem("filter " + id, String.format(diagnose.getString(R.string.diagnose_alarm_filter), name), detail));
				success = false;
			}
		}

		return new CheckResult(success, list);
	}
}
