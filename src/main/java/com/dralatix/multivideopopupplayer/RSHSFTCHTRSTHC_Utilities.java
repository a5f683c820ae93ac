/*
 * Stateless arithmetic for the player's time labels and seek bar. Since no instance keeps a value,
 * one instance can serve every window. Percent and milliseconds convert back and forth through the
 * duration.
 */
package com.dralatix.multivideopopupplayer;

import java.util.Locale;

/**
 * Conversions between milliseconds, the "m:ss" labels and the seek bar's percent.
 */
public class RSHSFTCHTRSTHC_Utilities {

    /** "m:ss", or "h:mm:ss" from one hour on. */
    public String milliSecondsToTimer(long milliseconds) {
        // Example: 3725000 ms gives 1 hour, then 125000 % ... / 60000 = 2 minutes, then 5000 /
        // 1000 = 5 seconds, so "1:02:05".
        long hours = milliseconds / 3600000;
        long minutes = milliseconds % 3600000 / 60000;
        long seconds = milliseconds % 60000 / 1000;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }

    /** The position as a whole percent of the duration; 0 while the duration is unknown. */
    public int getProgressPercentage(long currentDuration, long totalDuration) {
        if (totalDuration <= 0) {
            return 0;
        }
        // Multiplying before dividing keeps small ratios from rounding to zero: 30000 of 120000
        // gives 3000000 / 120000 = 25.
        return (int) (currentDuration * 100 / totalDuration);
    }

    /** The position in ms at the given percent of the duration. */
    public int progressToTimer(int progress, int totalDuration) {
        // The cast to long keeps progress * duration from overflowing int on long videos; 25
        // percent of 60000 gives 15000.
        return (int) ((long) progress * totalDuration / 100);
    }
}
