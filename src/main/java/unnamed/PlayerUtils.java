/*
 * Computes a clamped percentage, formats milliseconds as minutes:seconds and sets a view's system
 * UI visibility flags according to the SDK level.
 */
package unnamed;

import android.os.Build;
import android.view.View;

public class PlayerUtils {
	public static final int sdkInt = android.os.Build.VERSION.SDK_INT;
	public static int percentOf(long current, long total) {
		int percent = 0;
		if(total > 0) {
			// Example: current 50 and total 200 give 25. A zero or negative total leaves 0, and
			// the result is always clamped to 0..100.
			percent = (int)((double)current / total * 100.0);
		}
		return  Math.min(Math.max(0,percent),100);
	}

	public static String formatDuration(long mSecs) {
		StringBuilder builder = new StringBuilder();
		// Minutes are not wrapped at the hour, so 3725000 ms gives "62:05". Zero or negative parts
		// print "00".
		long rest = mSecs % 3600000;
		rest = rest % 60000;
		long secs = rest / 1000;
		long mins = mSecs / 60000;
		if(mins >= 10) {
			builder.append(mins);
		}
		else if(mins > 0) {
			builder.append(0);
			builder.append(mins);
		}
		else {
			builder.append("00");
		}
		builder.append(":");
		if(secs >= 10) {
			builder.append(secs);
		}
		else if(secs > 0) {
			builder.append(0);
			builder.append(secs);
		}
		else {
			builder.append("00");
		}
		return builder.toString();
	}

	public static void setFullscreen(View view, boolean showSystemUi) {
		if(view == null) return;
		if(showSystemUi) {
			view.setSystemUiVisibility(0);
		}
		else {
			if (PlayerUtils.sdkInt >= 19)
				view.setSystemUiVisibility(3846);
			else if (PlayerUtils.sdkInt >= 16)
				view.setSystemUiVisibility(0x5);
			else
				view.setSystemUiVisibility(0x1);
		}
	}
}
