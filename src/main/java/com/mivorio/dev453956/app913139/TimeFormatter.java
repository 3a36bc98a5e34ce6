package com.mivorio.dev453956.app913139;

import android.content.Context;
import android.text.format.Formatter;

import java.util.Locale;

/** Texts for playing times and download sizes. */
public final class TimeFormatter {

    private TimeFormatter() {
    }

    /** "m:ss", or "h:mm:ss" from an hour on; 0 gives "0:00". */
    public static String formatMillis(int millis) {
        // Negative times show as 0:00. Milliseconds are truncated, so 59999 shows "0:59".
        return formatSeconds(Math.max(millis, 0) / 1000);
    }

    public static String formatSeconds(int seconds) {
        if (seconds >= 3600) {
            // For example, 3725 gives "1:02:05". Locale.US keeps the digits ASCII in every locale.
            return String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
        }
        // Below an hour the minutes never exceed 59. For example, 754 gives "12:34".
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }

    /** format with the downloaded and the total size, such as "Downloading %1$s of %2$s". */
    public static String formatByteProgress(Context context, long bytes, long totalBytes, String format) {
        return String.format(format, Formatter.formatShortFileSize(context, bytes), Formatter.formatShortFileSize(context, totalBytes));
    }

    public static String formatByteSize(Context context, long bytes, String format) {
        return String.format(format, Formatter.formatShortFileSize(context, bytes));
    }

    /** Bytes in kilobytes, so that sizes fit a progress bar's int. */
    public static int toProgressUnits(long bytes) {
        // Truncates, so 1048575 bytes give 1023. An int holds up to about 2 TiB this way.
        return (int) (bytes / 1024);
    }
}
