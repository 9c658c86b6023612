/*
 * Turns a millisecond position into the clock text shown while playing.
 */
package com.mivorio.dev476632.app481810;

/**
 * Formats a playback position for the player's elapsed time view.
 */
public final class TimeFormatter {
    private TimeFormatter() {
    }

    /**
     * Formats ms as "m:ss", or as "h:mm:ss" from one hour on. A negative value counts as 0.
     */
    public static String format(int ms) {
        // Integer division drops the part-second: 3665000 ms is 3665 s, which is 1 h, 1 min and 5
        // s, giving "1:01:05".
        int totalSeconds = ms > 0 ? ms / 1000 : 0;
        int hours = totalSeconds / 3600;
        int minutes = (totalSeconds / 60) % 60;
        int seconds = totalSeconds % 60;
        if (hours > 0) {
            return String.format(java.util.Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(java.util.Locale.US, "%d:%02d", minutes, seconds);
    }
}
