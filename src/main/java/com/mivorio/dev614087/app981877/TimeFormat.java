/*
 * Turns milliseconds into m:ss and drops any partial second, so 999 gives 0:00 and 3725000 gives
 * 62:05.
 */
package com.mivorio.dev614087.app981877;

import java.util.Locale;

/**
 * Formats playback times for the music controls.
 */
public final class TimeFormat {
	private TimeFormat() {
	}

	/**
	 * A time in milliseconds as minutes and two-digit seconds, e.g. 65000 as "1:05". Minutes
	 * are not split into hours.
	 */
	public static String format(int ms) {
		int seconds = ms / 1000;
		return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
	}
}
