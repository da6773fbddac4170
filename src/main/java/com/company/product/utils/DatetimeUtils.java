/*
 * Reads the current time as a Joda DateTime, in the JVM default zone or a named zone, and returns
 * the JVM default TimeZone.
 */
package com.company.product.utils;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

import java.util.TimeZone;

public class DatetimeUtils {

    /**
     * Now, in the JVM's default zone.
     */
    public static DateTime getCurrentDatetime() {
        return DateTime.now();
    }

    /**
     * Now, in the zone with that id (e.g. "Europe/Berlin").
     */
    public static DateTime getCurrentDatetimeInTz(String zoneId) {
        // An id Joda does not know makes DateTimeZone.forID throw IllegalArgumentException.
        return DateTime.now(DateTimeZone.forID(zoneId));
    }

    public static TimeZone getDefaultTimezone() {
        return TimeZone.getDefault();
    }
}
