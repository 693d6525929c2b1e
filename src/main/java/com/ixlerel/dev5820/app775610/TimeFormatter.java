package com.ixlerel.dev5820.app775610;

import java.util.Locale;

/**
 * Formats track times for the player's labels.
 */
public final class TimeFormatter {

    private TimeFormatter() {
    }

    /** Formats milliseconds as m:ss, or h:mm:ss from one hour on; negative times count as 0. */
    public static String format(long millis) {
        long seconds = Math.max(millis, 0) / 1000;
        long hours = seconds / 3600;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, (seconds / 60) % 60, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
