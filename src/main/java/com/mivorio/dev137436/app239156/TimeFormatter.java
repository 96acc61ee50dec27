/*
 * Turns millisecond positions and byte counts into label text or progress-bar values, keeping no
 * state.
 */
package com.mivorio.dev137436.app239156;

/**
 * Formats play positions for the time labels of the audio screens.
 */
public final class TimeFormatter {

    private TimeFormatter() {
    }

    /** A position in ms as "m:ss", or "h:mm:ss" from one hour on; 0 for a negative position. */
    public static String formatMillis(int millis) {
        // Integer division drops the milliseconds: 3725000 ms is 3725 s, so 1 h, 2 min, 5 s,
        // printed "1:02:05".
        int seconds = Math.max(millis, 0) / 1000;
        int hours = seconds / 3600;
        // Modulo 60 leaves only the minutes within the hour; 65000 ms gives "1:05".
        int minutes = seconds / 60 % 60;
        if (hours > 0) {
            // Locale.US keeps ASCII digits whatever the device language.
            return String.format(java.util.Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60);
        }
        return String.format(java.util.Locale.US, "%d:%02d", minutes, seconds % 60);
    }

    /** Fills a format of two sizes ("%1$s of %2$s") with the bytes done and the total, as "1.2 MB". */
    public static String formatProgress(android.content.Context context, long doneBytes, long totalBytes, String format) {
        return String.format(format, android.text.format.Formatter.formatFileSize(context, doneBytes),
                android.text.format.Formatter.formatFileSize(context, totalBytes));
    }

    /** Fills a format of one size with the bytes, as "1.2 MB". */
    public static String formatBytes(android.content.Context context, long bytes, String format) {
        return String.format(format, android.text.format.Formatter.formatFileSize(context, bytes));
    }

    /** A byte count as a progress bar value: in KiB, so sizes up to 2 TiB fit an int. */
    public static int toProgressValue(long bytes) {
        // Division truncates, so 1536 bytes gives 1; counts from 2 TiB up wrap in the cast.
        return (int) (bytes / 1024);
    }
}
