/*
 * Formats durations with Locale.US so the digits are always ASCII.
 */
package app.util;

import java.util.Locale;

/** Durations as text: mm:ss for the call timer, [days d ]hh:mm:ss.mmm for log lines. */
public class TimeFormat {

    public static String formatSeconds(int seconds) {
        // Minutes are not wrapped into hours: 125 gives 02:05 and 3725 gives 62:05.
        return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
    }

    public static String formatMillis(long millis) {
        long seconds = millis / 1000;
        String time = String.format(Locale.US, "%02d:%02d:%02d.%03d",
                seconds / 3600 % 24, seconds / 60 % 60, seconds % 60, millis % 1000);
        // Hours wrap at 24 and whole days go in front: 90061001 ms gives 1d 01:01:01.001.
        return seconds >= 86400 ? seconds / 86400 + "d " + time : time;
    }
}
