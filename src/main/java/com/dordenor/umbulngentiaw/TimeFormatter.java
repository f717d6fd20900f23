package com.dordenor.umbulngentiaw;

import java.util.Locale;

/**
 * Formats a playback time for the elapsed and total time views.
 */
public final class TimeFormatter {
	private TimeFormatter() {
	}

	/**
	 * @param milliseconds time in milliseconds; a negative time counts as 0
	 * @return m:ss below one hour, h:mm:ss from one hour
	 */
	public static String format(long milliseconds) {
		long seconds = Math.max(0, milliseconds) / 1000;
		long hours = seconds / 3600;
		long minutes = (seconds / 60) % 60;
		if (hours > 0) {
			return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60);
		}
		return String.format(Locale.US, "%d:%02d", minutes, seconds % 60);
	}
}
