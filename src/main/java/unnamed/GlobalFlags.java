/*
 * Process-wide mutable settings. The level starts at 4; enable sets it to 3 and disable sets it to
 * 7.
 */
package unnamed;

public class GlobalFlags {
	public static boolean enabled;
	public static int level = 4;
	public static String tag = "";
	public static volatile boolean active;

	public static void enable() {
		enabled = true;
		setLevel(3);
	}

	public static void setLevel(int level) {
		GlobalFlags.level = level;
	}

	public static void setTag(String tag) {
		GlobalFlags.tag = tag;
	}

	public static void disable() {
		enabled = false;
		setLevel(7);
	}
}
