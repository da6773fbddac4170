/*
 * Checks ScheduleCalculationService's next-run and deadline calculation for daily, weekly,
 * monthly, yearly and periodical schedules, including daylight-saving changes in Berlin, New York
 * and Antarctica/Troll. getNextRunDate takes the schedule, a now and a reference (the last run);
 * with a null reference it counts from now. The helper next parses the expected local time in the
 * schedule's own zone and compares milliseconds, so only the instant has to match, not the zone of
 * the returned value.
 */
package com.company.product.services.util.schedule.core;

import static com.company.product.services.util.schedule.ScheduleConstants.DAY_MASK.MON;
import static com.company.product.services.util.schedule.ScheduleConstants.DAY_MASK.WED;
import static com.company.product.services.util.schedule.ScheduleConstants.DAY_MASK_WEEKDAYS;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.util.schedule.ScheduleConstants.EveryType;
import com.company.product.services.util.schedule.ScheduleConstants.MonthlyEveryType;
import com.company.product.services.util.schedule.ScheduleConstants.ScheduleType;
import com.company.product.services.util.schedule.model.Schedule;

import java.sql.Time;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.junit.jupiter.api.Test;

class ScheduleCalculationServiceTest {

    private static final String BERLIN = "Europe/Berlin";
    private static final String NEW_YORK = "America/New_York";

    private final ScheduleCalculationService calc = new ScheduleCalculationService();

    private static DateTime t(String local, String zone) {
        return new DateTime(local, DateTimeZone.forID(zone));
    }

    /** The next run after the reference (from now when null), as an instant. */
    private void next(String expected, Schedule schedule, DateTime now, DateTime reference) {
        DateTime next = calc.getNextRunDate(schedule, now, reference);
        // The failure message is the actual DateTime with its offset, which shows DST mistakes
        // directly.
        assertEquals(t(expected, schedule.getTimezone()).getMillis(), next.getMillis(), next.toString());
    }

    private static Schedule monthly(String start, String zone, Integer dayOfWeek, Integer dayOfMonth, Integer month, MonthlyEveryType everyType) {
        // Every such schedule runs every 1 month. Only the start time, zone, day of week, day of
        // month, month and the every-type vary.
        return Schedule.createMonthlyScheduleRetention("m", "m", Time.valueOf(start), null, zone, null, null, null,
                1, null, dayOfWeek, dayOfMonth, month, everyType);
    }

    @Test
    void dailyAndWeekly() {
        Schedule weekdays = Schedule.createDaily("d", "d", Time.valueOf("08:00:00"), null, BERLIN, DAY_MASK_WEEKDAYS, null);
        DateTime friday = t("2024-03-29T08:00", BERLIN);
        next("2024-04-01T08:00", weekdays, friday, friday); // over the weekend and the change to summer time
        // A reference one hour before 08:00 on the same Friday gives that same 08:00 run.
        next("2024-03-29T08:00", weekdays, friday, friday.minusHours(1));
        next("2024-04-01T08:00", weekdays, t("2024-03-30T10:00", BERLIN), null); // from now
        // calculateFromNow makes the reference irrelevant: from Tuesday 09:00 the next weekday run
        // is Wednesday 08:00.
        next("2024-04-03T08:00", weekdays.calculateFromNow(), t("2024-04-02T09:00", BERLIN), friday);

        Schedule effective = Schedule.createDaily("d", "d", Time.valueOf("08:00:00"), null, BERLIN, 127, null,
                t("2024-04-10T15:00", BERLIN), 3);
        next("2024-04-10T08:00", effective, friday, null); // never before the effective date
        // 10 + 3 = 13 April.
        next("2024-04-13T08:00", effective, friday, t("2024-04-10T08:00", BERLIN)); // every 3 days

        Schedule biweekly = Schedule.createWeeklyScheduleRetention("w", "w", Time.valueOf("09:30:00"), null, NEW_YORK,
                MON.getValue() | WED.getValue(), null, t("2024-03-04T00:00", NEW_YORK), 2, null);
        next("2024-03-04T09:30", biweekly, t("2024-03-01T12:00", NEW_YORK), null);
        // From the Monday run, the next is Wednesday of the same week.
        next("2024-03-06T09:30", biweekly, t("2024-03-04T09:30", NEW_YORK), t("2024-03-04T09:30", NEW_YORK));
        next("2024-03-18T09:30", biweekly, t("2024-03-06T09:30", NEW_YORK), t("2024-03-06T09:30", NEW_YORK)); // EDT now, the week between is skipped
    }

    @Test
    void monthlyAndYearly() {
        // Day of month 0 with the DAY type means the last day of the month. From 31 January 2024
        // that is 29 February, a leap year.
        Schedule lastDay = monthly("23:00:00", BERLIN, null, 0, null, MonthlyEveryType.DAY);
        next("2024-02-29T23:00", lastDay, null, t("2024-01-31T23:00", BERLIN));
        Schedule day31 = monthly("23:00:00", BERLIN, null, 31, null, null);
        next("2024-05-31T23:00", day31, null, t("2024-03-31T23:00", BERLIN)); // April has no 31st

        // Day of week 2 with SECOND gives 12 March 2024, the month's second Tuesday. Day 5 with
        // LAST gives the last Friday, 29 November.
        Schedule secondTuesday = monthly("10:00:00", NEW_YORK, 2, null, null, MonthlyEveryType.SECOND);
        next("2024-03-12T10:00", secondTuesday, t("2024-03-01T00:00", NEW_YORK), null);
        next("2024-11-29T10:00", monthly("10:00:00", NEW_YORK, 5, null, null, MonthlyEveryType.LAST), null,
                t("2024-11-01T00:00", NEW_YORK));
        // Every 2 months from March lands on May, whose second Tuesday is the 14th.
        next("2024-05-14T10:00", secondTuesday.setEvery(2), null, t("2024-03-12T10:00", NEW_YORK)); // every 2 months

        Schedule leapDay = monthly("12:00:00", BERLIN, null, 29, 2, null).setType(ScheduleType.YEARLY);
        // 29 February comes only in leap years, so after March 2024 the next run is 2028.
        next("2028-02-29T12:00", leapDay, null, t("2024-03-01T00:00", BERLIN));
        // the last Sunday of March at 02:30 falls in the gap of summer time: an hour later
        Schedule lastSundayOfMarch = monthly("02:30:00", BERLIN, 7, null, 3, MonthlyEveryType.LAST).setType(ScheduleType.MONTHLY_YEARLY);
        next("2024-03-31T03:30", lastSundayOfMarch, null, t("2024-01-01T00:00", BERLIN));
        // Troll's gap lasts two hours (01:00 to 03:00): 01:30 moves on until it is out of it
        next("2024-03-31T03:30", monthly("01:30:00", "Antarctica/Troll", 7, null, 3, MonthlyEveryType.LAST).setType(ScheduleType.MONTHLY_YEARLY),
                null, t("2024-01-01T00:00", "Antarctica/Troll"));
        next("2024-02-29T23:00", monthly("23:00:00", BERLIN, null, 0, 0, null).setType(ScheduleType.MONTHLY_YEARLY), null,
                t("2024-01-31T23:00", BERLIN)); // month 0: every month

        Schedule never = monthly("12:00:00", BERLIN, null, 30, 2, null).setType(ScheduleType.YEARLY);
        // 30 February never exists, so the search ends in an IllegalStateException rather than
        // returning a date.
        assertThrows(IllegalStateException.class, () -> calc.getNextRunDate(never, t("2024-01-01T00:00", BERLIN), null));
    }

    @Test
    void periodically() {
        Schedule everyMinute = Schedule.createPeriodical("p", "p", EveryType.MINUTE, 1, null, null, Time.valueOf("00:00:00"), BERLIN);
        // Runs fall on whole minutes counted from 00:00, so from 10:00:30 the next is 10:01.
        next("2024-06-03T10:01", everyMinute, null, t("2024-06-03T10:00:30", BERLIN));

        Schedule hourly = Schedule.createPeriodical("p", "p", EveryType.HOUR, 1, null, null, Time.valueOf("00:00:00"), BERLIN);
        DateTime summer2 = new DateTime("2024-10-27T02:00+02:00");
        // 02:00 at +02:00 on 27 October plus one hour is 02:00 at +01:00, the same wall time a
        // second time. The two are compared as instants.
        assertEquals(summer2.plusHours(1).getMillis(), calc.getNextRunDate(hourly, summer2, summer2).getMillis()); // 02:00 again
        // 02:00 does not exist on 31 March in Berlin, so the run one hour after 01:00 is 03:00.
        next("2024-03-31T03:00", hourly, null, t("2024-03-31T01:00", BERLIN));

        Schedule sevenHours = Schedule.createPeriodical("p", "p", EveryType.HOUR, 7, null, null, Time.valueOf("00:00:00"), NEW_YORK)
                .setOn(DAY_MASK_WEEKDAYS);
        // Every 7 hours from 00:00 gives 00, 07, 14 and 21; after 08:00 the next is 14:00.
        next("2024-03-29T14:00", sevenHours, null, t("2024-03-29T08:00", NEW_YORK));
        // After 21:00 Friday the count starts again at 00:00 the next day, and Saturday and Sunday
        // are skipped, which gives Monday 00:00.
        next("2024-04-01T00:00", sevenHours, null, t("2024-03-29T21:00", NEW_YORK)); // each day anew, weekdays only

        Schedule every2Days = Schedule.createPeriodical("p", "p", EveryType.DAY, 2, null, null, Time.valueOf("06:00:00"), BERLIN);
        // 3 June plus 2 days is 5 June at the 06:00 start time.
        next("2024-06-05T06:00", every2Days, null, t("2024-06-03T06:00", BERLIN));
    }

    @Test
    void noRunsAndDeadline() {
        for (ScheduleType type : new ScheduleType[]{ScheduleType.TRIGGER, ScheduleType.NONE}) {
            Schedule schedule = new Schedule().setType(type).setTimezone(BERLIN);
            // TRIGGER and NONE schedules have no calculated runs, so asking for one throws
            // FeatureNotSupportedException.
            assertThrows(FeatureNotSupportedException.class, () -> calc.getNextRunDate(schedule, DateTime.now(), null));
        }

        // The 22:00 to 02:00 window crosses midnight, so a run started in the evening must end the
        // next day.
        Schedule night = Schedule.createDaily("d", "d", Time.valueOf("22:00:00"), Time.valueOf("02:00:00"), NEW_YORK, 127, null);
        // Started 2 November at 22:00:30, the deadline is 02:00 on 3 November, the US fall-back
        // day.
        assertEquals(t("2024-11-03T02:00", NEW_YORK), calc.getDeadline(t("2024-11-02T22:00:30", NEW_YORK), night));
        // A run already inside the window after midnight gets that same morning's 02:00.
        assertEquals(t("2024-11-03T02:00", NEW_YORK), calc.getDeadline(t("2024-11-03T01:00", NEW_YORK), night));
        Schedule day = Schedule.createDaily("d", "d", Time.valueOf("08:00:00"), Time.valueOf("17:00:00"), BERLIN, 127, null);
        // The start is given in UTC, yet the result equals Berlin 17:00. DateTime.equals also
        // compares zones, so the deadline comes back in the schedule's zone.
        assertEquals(t("2024-03-29T17:00", BERLIN), calc.getDeadline(t("2024-03-29T08:00:30", BERLIN).withZone(DateTimeZone.UTC), day));
        // A schedule without an end time has no deadline and returns null.
        assertNull(calc.getDeadline(DateTime.now(), Schedule.createDaily("d", "d", Time.valueOf("08:00:00"), null, BERLIN, 127, null)));
    }
}
