package com.zenmevik.yehrishtakehlatahai;

import java.util.Locale;

/**
 * Formats player positions and durations for the time counters
 */
public class TimeFormatter {
    /**
     * Formats a time as minutes and seconds, with hours in front from one hour on
     * @param milliseconds Time in milliseconds
     * @return The time as "m:ss" or "h:mm:ss", for example "0:00" for zero
     */
    public static String format(int milliseconds) {
        // Integer division drops the leftover milliseconds, so 59999 gives "0:59" and 3725000
        // gives "1:02:05"
        int seconds = milliseconds / 1000;
        int hours = seconds / 3600;
        // Kept below 60 because whole hours are printed separately
        int minutes = (seconds / 60) % 60;
        seconds %= 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }
}
