package com.mivorio.dev137436.app239156;

/**
 * Formats play positions for the time labels of the audio screens.
 */
public final class TimeFormatter {

    private TimeFormatter() {
    }

    /** A position in ms as "m:ss", or "h:mm:ss" from one hour on; 0 for a negative position. */
    public static String formatMillis(int millis) {
        int seconds = Math.max(millis, 0) / 1000;
        int hours = seconds / 3600;
        int minutes = seconds / 60 % 60;
        if (hours > 0) {
            return String.format(java.util.Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60);
        }
        return String.format(java.util.Locale.US, "%d:%02d", minutes, seconds % 60);
    }
}
