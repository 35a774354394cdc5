/*
 * Turns millisecond or second counts into clock text, and byte counts into size text or
 * progress-bar units. Every method is static and keeps no state. The time methods format with
 * Locale.US, so the digits do not change with the device locale. The size methods leave the unit
 * text to Formatter.formatFileSize and the sentence around it to the caller's format string.
 */
package com.zenrivel.songslknew;

import android.content.Context;
import android.text.format.Formatter;

import java.util.Locale;

/**
 * Text for play times ("m:ss", or "h:mm:ss" from an hour on) and download sizes.
 */
public final class TimeFormatter {
	private TimeFormatter() {
	}

	public static String formatMillis(long millis) {
		// Integer division truncates, so 1999 ms shows as "0:00" and 61500 ms as "1:01".
		return formatSeconds(millis / 1000);
	}

	public static String formatSeconds(long seconds) {
		long hours = seconds / 3600;
		// Minutes wrap at 60 only matter once hours show: 3725 s gives hours 1, minutes 62 % 60 =
		// 2, seconds 5, so "1:02:05"; 125 s gives hours 0 and "2:05".
		long minutes = seconds / 60 % 60;
		if (hours > 0) {
			return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60);
		}
		return String.format(Locale.US, "%d:%02d", minutes, seconds % 60);
	}

	/** Fills format's two %s with the sizes done and total, e.g. "Downloading 1.2 MB of 3.4 MB". */
	public static String formatByteProgress(Context context, long done, long total, String format) {
		return String.format(format, Formatter.formatFileSize(context, done), Formatter.formatFileSize(context, total));
	}

	/** Fills format's %s with the size, e.g. "Downloading 1.2 MB". */
	public static String formatBytes(Context context, long bytes, String format) {
		return String.format(format, Formatter.formatFileSize(context, bytes));
	}

	/** A byte count in whole kilobytes, the int units of a download ProgressBar. */
	public static int toKilobytes(long bytes) {
		// Truncates, so 1023 bytes count as 0 and 2048 as 2.
		return (int) (bytes / 1024);
	}
}
