/*
 * Time texts are formatted with Locale.US so their digits never depend on the device language;
 * sizes use the platform's short file-size formatter.
 */
package com.mivorio.dev603083.app845499;

import android.content.Context;
import android.text.format.Formatter;

import java.util.Locale;

/**
 * Texts for playback times and download sizes.
 */
public class TimeFormatter {

    /**
     * "m:ss", or "h:mm:ss" from one hour on; a negative time gives "0:00".
     */
    public static String formatMillis(int millis) {
        // Truncates to whole seconds, e.g. 59999 ms gives "0:59".
        return formatSeconds(millis / 1000);
    }

    public static String formatSeconds(int seconds) {
        if (seconds < 0) {
            seconds = 0;
        }
        if (seconds >= 3600) {
            // 3725 s gives "1:02:05"; below 3600, 125 s gives "2:05".
            return String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, (seconds / 60) % 60, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }

    /**
     * Fills a format with two arguments (done, total) with human-readable sizes.
     */
    public static String formatByteProgress(Context context, long doneBytes, long totalBytes, String format) {
        // format is filled in the default locale, unlike the time texts.
        return String.format(format, Formatter.formatShortFileSize(context, doneBytes), Formatter.formatShortFileSize(context, totalBytes));
    }

    public static String formatByteCount(Context context, long bytes, String format) {
        return String.format(format, Formatter.formatShortFileSize(context, bytes));
    }

    /**
     * Scales a byte count to kilobytes so that it fits a ProgressBar's int range.
     */
    public static int toProgressValue(long bytes) {
        // Truncates, e.g. 5,000,000 bytes gives 4882.
        return (int) (bytes / 1024);
    }
}
