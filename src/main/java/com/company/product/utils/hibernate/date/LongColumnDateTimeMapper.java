/*
 * Converts between Joda DateTime values and the long column values and strings that a Jadira user
 * type reads and writes.
 */
package com.company.product.utils.hibernate.date;

import org.jadira.usertype.spi.shared.AbstractLongColumnMapper;
import org.joda.time.DateTime;

/**
 * Joda DateTime as epoch milliseconds; values read back in the default time zone.
 */
public class LongColumnDateTimeMapper extends AbstractLongColumnMapper<DateTime> {

    @Override
    public DateTime fromNonNullValue(Long value) {
        // Reads the millis as an instant, so for example 0 becomes the epoch.
        return new DateTime(value.longValue());
    }

    @Override
    public DateTime fromNonNullString(String s) {
        // A non-numeric string throws NumberFormatException.
        return new DateTime(Long.parseLong(s));
    }

    @Override
    public Long toNonNullValue(DateTime value) {
        // Only the instant is stored and the zone is dropped, so a round trip keeps the instant
        // but may change the zone.
        return value.getMillis();
    }

    @Override
    public String toNonNullString(DateTime value) {
        return String.valueOf(value.getMillis());
    }
}
