/*
 * Integer division drops fractions: 3,725,000 ms is 3725 s, which gives "1:02:05", and 59,999 ms
 * gives "0:59".
 */
package com.fenvetor.canadaradioaceh;

import java.util.Locale;

/**
 * Formats playback positions for the transport bar.
 */
public class TimeFormatter {

	/**
	 * "m:ss", or "h:mm:ss" from one hour on. Zero and negative values give "0:00".
	 */
	public static String format(int millis) {
		if (millis <= 0) {
			return "0:00";
		}
		int totalSeconds = millis / 1000;
		int hours = totalSeconds / 3600;
		int minutes = (totalSeconds / 60) % 60;
		int seconds = totalSeconds % 60;
		if (hours > 0) {
			// Locale.US keeps ASCII digits whatever the device locale.
			return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
		}
		return String.format(Locale.US, "%d:%02d", minutes, seconds);
	}
}
