/*
 * Computes when a schedule runs next and when its current run window closes. getNextRunDate fixes
 * the search start and the anchor that "every N" counts from, then hands day-based types to
 * nextOnDays and month-based types to nextInMonths. Both helpers walk forward a bounded number of
 * days or months and return the first qualifying run. at places times of day on dates across
 * daylight-saving gaps, and the service keeps no state.
 */
package com.company.product.services.util.schedule.core;

import com.company.product.services.core.annotations.N;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.util.schedule.ScheduleConstants;
import com.company.product.services.util.schedule.ScheduleConstants.MonthlyEveryType;
import com.company.product.services.util.schedule.ScheduleConstants.ScheduleType;
import com.company.product.services.util.schedule.model.Schedule;

import java.sql.Time;
import java.util.TimeZone;

import org.joda.time.DateTime;
import org.joda.time.DateTimeConstants;
import org.joda.time.DateTimeZone;
import org.joda.time.Days;
import org.joda.time.LocalDate;
import org.joda.time.LocalDateTime;
import org.joda.time.LocalTime;
import org.springframework.stereotype.Service;

import static com.company.product.services.util.schedule.ScheduleConstants.MAX_RECALC_ATTEMPTS;
import static com.company.product.services.util.schedule.ScheduleConstants.MAX_RECALC_ATTEMPTS2;

/**
 * The calendar rules of the schedule types, in the schedule's resolved time zone.
 * <p>
 * The next run is the first one strictly after the reference (after now when the reference is null or the schedule
 * calculates from now) and never before the effective date. "Every N" days, weeks or months count from the effective
 * date, else from the reference, else from now. Weeks start on Monday; dayOfWeek is ISO (1 = Monday .. 7 = Sunday).
 */
@Service
public class ScheduleCalculationService {

    public DateTime getNextRunDate(Schedule schedule, DateTime nowTz, @N DateTime reference) {
        DateTimeZone zone = zoneOf(schedule);
        DateTime after = (reference == null || schedule.isCalculateFromNow() ? nowTz : reference).withZone(zone);
        DateTime effectiveDate = schedule.getEffectiveDate();
        // Moving after to one millisecond before the effective date lets a run falling exactly on
        // it pass the strict isAfter test; e.g. an effective date of 10:00 admits a 10:00 run.
        if (effectiveDate != null && effectiveDate.isAfter(after)) {
            after = effectiveDate.minusMillis(1);
        }
        DateTime anchor = (effectiveDate != null ? effectiveDate : reference != null ? reference : nowTz).withZone(zone);

        DateTime next;
        switch (schedule.getType()) {
            case DAILY:
            case WEEKLY:
            case PERIODICALLY:
                next = nextOnDays(schedule, zone, after, anchor.toLocalDate());
                break;
            case MONTHLY:
            case YEARLY:
            case MONTHLY_YEARLY:
                next = nextInMonths(schedule, zone, after, anchor.toLocalDate());
                break;
            default:
                throw new FeatureNotSupportedException("schedule type " + schedule.getType() + " has no runs");
        }
        // null means the helper's bounded search ran out; e.g. a day mask of 0 matches no weekday,
        // so every day is skipped.
        if (next == null) {
            throw new IllegalStateException("no next run found for " + schedule);
        }
        return next;
    }

    /**
     * The end of the window of the run at now: endTime after the latest start time, null without an end time.
     */
    public DateTime getDeadline(DateTime now, Schedule schedule) {
        if (schedule.getEndTime() == null) return null;
        DateTimeZone zone = zoneOf(schedule);
        DateTime nowTz = now.withZone(zone);
        LocalDate day = nowTz.toLocalDate();
        // For start 22:00 and end 02:00 at 01:00, today's 22:00 lies ahead, so the window began
        // yesterday; yesterday's 02:00 is not after yesterday's 22:00, so the end moves to today
        // 02:00. For 08:00 to 17:00 at 18:00, the result is today 17:00, already past.
        if (at(day, schedule.getStartTime(), zone).isAfter(nowTz)) {
            day = day.minusDays(1);
        }
        DateTime start = at(day, schedule.getStartTime(), zone);
        DateTime end = at(day, schedule.getEndTime(), zone);
        return end.isAfter(start) ? end : at(day.plusDays(1), schedule.getEndTime(), zone);
    }

    /**
     * DAILY (every N days), WEEKLY (every N weeks) and PERIODICALLY (every N units from the start time, each day
     * anew; every N days for DAY), on the days of the mask.
     */
    private DateTime nextOnDays(Schedule schedule, DateTimeZone zone, DateTime after, LocalDate anchor) {
        int every = every(schedule);
        int mask = schedule.getOn() == null ? ScheduleConstants.DAY_MASK_ALL : schedule.getOn();
        boolean weekly = ScheduleType.WEEKLY == schedule.getType();
        boolean withinDay = schedule.isPeriodic() && ScheduleConstants.EveryType.DAY != schedule.getEveryType();
        // every * stepMillis is computed in long, and stepMillis is called only for sub-day units,
        // so DAY never reaches its default throw.
        long step = withinDay ? every * stepMillis(schedule.getEveryType()) : 0;

        LocalDate day = after.toLocalDate();
        // The day limit scales with every, so a schedule running every N days still meets the same
        // number of qualifying days before the search gives up.
        for (int i = 0; i <= MAX_RECALC_ATTEMPTS2 * (withinDay ? 1 : every); i++, day = day.plusDays(1)) {
            // getDayOfWeek is ISO, so Monday maps to DAY_MASK index 0 and Sunday to index 6.
            if ((mask & ScheduleConstants.DAY_MASK.values()[day.getDayOfWeek() - 1].getValue()) == 0) continue;
            if (!withinDay) {
                // E.g. daily every 3 from an anchor on the 10th accepts the 13th (gap 3) and skips
                // the 12th (gap 2). Weekly gaps count Mondays, so with every 2 any day of the
                // anchor's week, or of the week two weeks later, passes. floorMod keeps gaps
                // before the anchor within 0..every-1.
                int gap = weekly
                        ? Days.daysBetween(monday(anchor), monday(day)).getDays() / 7
                        : Days.daysBetween(anchor, day).getDays();
                if (Math.floorMod(gap, every) != 0) continue;
            }
            DateTime run = at(day, schedule.getStartTime(), zone);
            // Jumps past after in whole steps: start 08:00, every 15 minutes, after 09:07 gives
            // (67 / 15 + 1) × 15 = 75 minutes, so the run is at 09:15. Millisecond steps keep
            // equal elapsed spacing across a daylight-saving change, and a run pushed past
            // midnight is dropped because the next day starts again from the start time.
            if (withinDay && !run.isAfter(after)) {
                run = run.plus(((after.getMillis() - run.getMillis()) / step + 1) * step);
                if (!run.toLocalDate().equals(day)) continue;
            }
            if (run.isAfter(after)) return run;
        }
        return null;
    }

    /**
     * MONTHLY (every N months), YEARLY and MONTHLY_YEARLY with a month (that month, every N years; without a month
     * as MONTHLY), on dayOfMonth (0 = last day) or on the FIRST..LAST dayOfWeek of the month.
     */
    private DateTime nextInMonths(Schedule schedule, DateTimeZone zone, DateTime after, LocalDate anchor) {
        int every = every(schedule);
        Integer month = schedule.getMonth();
        boolean yearly = ScheduleType.MONTHLY != schedule.getType()
                && month != null && month != ScheduleConstants.EVERY_EACH_MONTH;
        boolean lastDay = isLastDayOfMonth(schedule);

        LocalDate first = after.toLocalDate().withDayOfMonth(1);
        int attempts = 0;
        for (LocalDate m = first; attempts < MAX_RECALC_ATTEMPTS * 12 * every; m = m.plusMonths(1), attempts++) {
            // With anchor March 2024 and every 2, May 2024 gives 2 and runs, April gives 1 and is
            // skipped, and January 2025 gives 12 + 1 - 3 = 10 and runs. Yearly mode needs the
            // month of year to match and the year gap to be a multiple of every.
            boolean candidate = yearly
                    ? m.getMonthOfYear() == month && Math.floorMod(m.getYear() - anchor.getYear(), every) == 0
                    : Math.floorMod((m.getYear() - anchor.getYear()) * 12 + m.getMonthOfYear() - anchor.getMonthOfYear(), every) == 0;
            if (!candidate) continue;
            LocalDate day = dayInMonth(schedule, m, lastDay);
            // A month without the day is skipped, not clamped, so a 31st-of-month schedule goes
            // from March 31 to May 31.
            if (day == null) continue;
            DateTime run = at(day, schedule.getStartTime(), zone);
            if (run.isAfter(after)) return run;
        }
        return null;
    }

    /**
     * The run day in the month starting at first, or null when the month has no such day (e.g. the 31st).
     */
    private static LocalDate dayInMonth(Schedule schedule, LocalDate first, boolean lastDay) {
        MonthlyEveryType everyType = schedule.getMonthlyEveryType();
        LocalDate last = first.dayOfMonth().withMaximumValue();
        if (everyType == null || MonthlyEveryType.DAY == everyType) {
            int day = lastDay ? last.getDayOfMonth() : schedule.getDayOfMonth();
            return day >= 1 && day <= last.getDayOfMonth() ? first.withDayOfMonth(day) : null;
        }
        int dayOfWeek = schedule.getDayOfWeek();
        if (MonthlyEveryType.LAST == everyType) {
            // Steps back from the last day to the wanted weekday: a month ending on Friday the
            // 31st (5) with Monday (1) wanted moves back floorMod(4, 7) = 4 days, to the 27th.
            return last.minusDays(Math.floorMod(last.getDayOfWeek() - dayOfWeek, 7));
        }
        // Finds the first such weekday, then adds ordinal() weeks: a month starting on Thursday
        // (4) with Monday wanted gives the 5th, and an ordinal of 1 gives the 12th.
        return first.plusDays(Math.floorMod(dayOfWeek - first.getDayOfWeek(), 7)).plusWeeks(everyType.ordinal());
    }

    /**
     * Schedule.getDayOfMonth() turns a stored 0 into the last day of the current month, which is wrong for other
     * months, so the stored value is told by comparing the schedule with a copy holding 0.
     */
    private static boolean isLastDayOfMonth(Schedule schedule) {
        return Schedule.clone(schedule).setDayOfMonth(ScheduleConstants.LAST_DAY_OF_MONTH).equals(schedule);
    }

    private static int every(Schedule schedule) {
        // Null, 0 or a negative value counts as 1, which keeps floorMod and the loop limits away
        // from a zero divisor.
        return schedule.getEvery() == null || schedule.getEvery() < 1 ? 1 : schedule.getEvery();
    }

    private static long stepMillis(ScheduleConstants.EveryType everyType) {
        switch (everyType) {
            case SECOND:
                return DateTimeConstants.MILLIS_PER_SECOND;
            case MINUTE:
                return DateTimeConstants.MILLIS_PER_MINUTE;
            case HOUR:
                return DateTimeConstants.MILLIS_PER_HOUR;
            default:
                throw new FeatureNotSupportedException("every type " + everyType);
        }
    }

    private static LocalDate monday(LocalDate day) {
        return day.withDayOfWeek(DateTimeConstants.MONDAY);
    }

    /**
     * The time of day on that day in the zone; a time in a daylight-saving gap moves on by whole hours until it is
     * out of the gap.
     */
    private static DateTime at(LocalDate day, Time time, DateTimeZone zone) {
        LocalDateTime local = day.toLocalDateTime(LocalTime.fromDateFields(time));
        // E.g. where clocks jump from 02:00 to 03:00, a start time of 02:30 becomes 03:30.
        while (zone.isLocalDateTimeGap(local)) {
            local = local.plusHours(1);
        }
        return local.toDateTime(zone);
    }

    private static DateTimeZone zoneOf(Schedule schedule) {
        return DateTimeZone.forTimeZone(TimeZone.getTimeZone(schedule.resolveTimezone()));
    }
}
