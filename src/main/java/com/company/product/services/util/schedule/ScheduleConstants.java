/*
 * Holds the enums and numeric constants shared by the scheduling code: schedule, trigger and
 * repeat kinds, a bitmask per weekday, and limits such as the grace window that
 * AbstractScheduleService applies around each due time.
 */
package com.company.product.services.util.schedule;

import com.company.product.utils.CollectionUtils;

import java.util.Set;

public class ScheduleConstants {

    public enum TriggerRunType {IMMEDIATELY, DELAYED}

    public enum TriggerEvent {RUN_SUCCESS, RUN_FAILURE, RUN_STOP}

    public enum ScheduleType {DAILY, PERIODICALLY, NONE, MONTHLY_YEARLY, TRIGGER, WEEKLY, MONTHLY, YEARLY}

    public enum EveryType {MINUTE, HOUR, SECOND, DAY}

    public enum MonthlyEveryType {FIRST, SECOND, THIRD, FOURTH, LAST, DAY}

    public static final int EVERY_EACH_MONTH = 0; // 0 = every/each month
    public static final int LAST_OF_MONTH = 4;
    /**
     * Half-width of the window checked in runSchedules: a run due at most this many minutes before
     * or after the current time still fires; anything older counts as missed.
     */
    public static final int GRACE_PERIOD = 1; // in minutes
    public static final int MAX_RECALC_ATTEMPTS = 24;
    public static final int MAX_RECALC_ATTEMPTS2 = 365;
    public static final int LAST_DAY_OF_MONTH = 0; // 0 means that run on the last day of month
    public static final int NULL_VALUE = -1;
    public static final String TIMEZONE_AUTOMATIC_DETECTION = "AUTOMATIC_DETECTION";

    /**
     * Each weekday is a single bit, so a set of days is the sum of its values, e.g. MON, WED and
     * FRI give 1 + 4 + 16 = 21.
     */
    public enum DAY_MASK {
        MON(1), TUE(2), WED(4), THU(8),
        FRI(16), SAT(32), SUN(64);
        private int value;

        DAY_MASK(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    public enum FIRST_DAY_OF_WEEK {SUNDAY, MONDAY, TUESDAY, WEDNESDAY, THURSDAY, FRIDAY, SATURDAY}

    // sums of DAY_MASK values: all days, MON..FRI, SAT+SUN
    public final static int DAY_MASK_ALL = 127;
    public final static int DAY_MASK_WEEKDAYS = 31;
    public final static int DAY_MASK_WEEKENDS = 96;
    /**
     * Groups PERIODICALLY, DAILY and MONTHLY_YEARLY as the types that have a next run.
     */
    public static Set<ScheduleType> HAVE_NEXT_RUN = CollectionUtils.set(ScheduleType.PERIODICALLY, ScheduleType.DAILY, ScheduleType.MONTHLY_YEARLY);
}
