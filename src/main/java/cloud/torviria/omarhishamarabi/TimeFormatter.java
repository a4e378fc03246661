package cloud.torviria.omarhishamarabi;

import android.content.Context;
import android.text.format.Formatter;

import java.util.Locale;

/**
 * Formats playback times ("m:ss" or "h:mm:ss") and download byte counts for the status line.
 */
public final class TimeFormatter {

	private TimeFormatter() {
	}

	// Milliseconds as "m:ss", or "h:mm:ss" from one hour on
	public static String formatMillis(int millis) {
		return formatSeconds(millis / 1000);
	}

	// Seconds as "m:ss", or "h:mm:ss" from one hour on
	public static String formatSeconds(int seconds) {
		int hours = seconds / 3600;
		int minutes = (seconds / 60) % 60;
		int secs = seconds % 60;

		if (hours > 0) {
			return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, secs);
		}
		return String.format(Locale.US, "%d:%02d", minutes, secs);
	}

	// fmt takes the downloaded and the total size, both as readable file sizes
	public static String formatByteProgress(Context context, long bytes, long totalBytes, String fmt) {
		return String.format(fmt, Formatter.formatFileSize(context, bytes), Formatter.formatFileSize(context, totalBytes));
	}

	// fmt takes the downloaded size as a readable file size
	public static String formatByteCount(Context context, long bytes, String fmt) {
		return String.format(fmt, Formatter.formatFileSize(context, bytes));
	}

	// Kilobytes, so byte counts fit a ProgressBar's int max and progress
	public static int scaleBytes(long bytes) {
		return (int) (bytes / 1024);
	}
}
