/*
 * Turns numbers, dates and strings into human-readable text: byte counts with binary units, Joda
 * dates by pattern, durations as day-hour-minute-second parts, and names with characters that are
 * invalid in files replaced.
 */
package com.company.product.utils;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;

import java.util.Locale;

public class RenderingUtils {

    private static final String[] BYTE_UNITS = {"B", "KB", "MB", "GB", "TB", "PB"};

    /**
     * E.g. 1536 gives "1.5 KB" (units of 1024).
     */
    public static String prettyBytes(long bytes) {
        // Small values keep their exact integer, e.g. 512 gives "512 B" with no decimal.
        if (Math.abs(bytes) < 1024) return bytes + " B";
        double value = bytes;
        int unit = 0;
        // Divides by 1024 until under 1024 or at PB, e.g. 1536 becomes 1.5 at index 1, "KB";
        // larger values stay in PB.
        while (Math.abs(value) >= 1024 && unit < BYTE_UNITS.length - 1) {
            value /= 1024;
            unit++;
        }
        // Locale.US keeps the decimal point a dot whatever the default locale.
        return String.format(Locale.US, "%.1f %s", value, BYTE_UNITS[unit]);
    }

    /**
     * The date in its own zone, with a Joda pattern.
     */
    public static String prettyDate(DateTime date, String pattern) {
        // The pattern is parsed anew on each call; an invalid pattern throws
        // IllegalArgumentException.
        return DateTimeFormat.forPattern(pattern).print(date);
    }

    /**
     * E.g. 93784005 gives "1d 2h 3m 4s", 450 gives "450ms".
     */
    public static String prettyMilliseconds(long millis) {
        String sign = millis < 0 ? "-" : "";
        long ms = Math.abs(millis);
        if (ms < 1000) return sign + ms + "ms";
        long s = ms / 1000;
        // For 93784005 ms, s = 93784: 93784/86400 = 1 d, 93784/3600 = 26, and 26 % 24 = 2 h, 1563
        // % 60 = 3 m, 4 s; leftover milliseconds are dropped.
        long[] values = {s / 86400, s / 3600 % 24, s / 60 % 60, s % 60};
        String[] units = {"d", "h", "m", "s"};
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < values.length; i++) {
            // Zero parts are skipped, so 3600000 gives "1h" and 86400004 gives "1d".
            if (values[i] > 0) sb.append(sb.length() > 0 ? " " : "").append(values[i]).append(units[i]);
        }
        return sign + sb;
    }

    /**
     * Replaces each character a file name cannot hold (path separators, : * ? " < > | and control
     * characters) with the replacement.
     */
    public static String renderFilename(String name, String replacement) {
        // quoteReplacement makes a "$" or backslash in the replacement literal instead of a group
        // reference.
        return name.replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", java.util.regex.Matcher.quoteReplacement(replacement));
    }
}
