/*
 * Maps a schedule's stored timezone setting to a concrete zone id.
 */
package com.company.product.services.util.schedule.util;

import com.company.product.services.core.annotations.N;
import com.company.product.services.util.schedule.ScheduleConstants;
import com.company.product.utils.DatetimeUtils;

public class ScheduleUtils {

    /**
     * The zone id a schedule runs in: null or TIMEZONE_AUTOMATIC_DETECTION give the default zone.
     */
    public static String resolveTimezone(ScheduleConstants.ScheduleType type, @N String timezone) {
        // Any other string is returned exactly as given, with no check that it names a known zone.
        if (timezone == null || ScheduleConstants.TIMEZONE_AUTOMATIC_DETECTION.equals(timezone)) {
            return DatetimeUtils.getDefaultTimezone().getID();
        }
        return timezone;
    }
}
