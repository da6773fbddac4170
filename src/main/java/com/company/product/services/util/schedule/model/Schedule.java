/*
 * Models one recurring schedule as a mutable bean whose setters return this, so the static
 * factories build daily, weekly, monthly and periodic schedules as one chain of setter calls.
 * Order inside such a chain matters: setEffectiveDate normalises its argument to midnight in the
 * zone resolved from the current type and timezone, so type and timezone must be set first, and
 * every factory here does so. Some getters derive rather than return: getEffectiveDate
 * re-expresses the stored date in the currently resolved zone, and getDayOfMonth turns the
 * last-day marker into a day count taken from the current clock. clone copies all fields, making
 * new Time, array and DateTime objects, while equals and hashCode cover the same eighteen fields
 * and leave out the three trigger fields and calculateFromNow.
 */
package com.company.product.services.util.schedule.model;

import com.company.product.services.core.annotations.N;
import com.company.product.services.util.schedule.ScheduleConstants;
import com.company.product.services.util.schedule.util.ScheduleUtils;
import com.company.product.utils.DatetimeUtils;

import java.sql.Time;
import java.time.YearMonth;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class Schedule
{
    /**
     * Factories that take no uuid fill this with a random UUID string; the UUID overloads store
     * its toString form.
     */
    private String uuid;
    private String name;
    /**
     * Stored exactly as given; unlike effectiveDate it gets no zone or midnight adjustment.
     */
    private DateTime referenceTime;

    private ScheduleConstants.ScheduleType type;

    /**
     * java.sql.Time is mutable, which is why clone makes new Time objects for this and endTime
     * instead of sharing them.
     */
    private Time startTime;

    private Time endTime;

    private ScheduleConstants.EveryType everyType;

    /**
     * Zone ID string; readers go through resolveTimezone, which combines it with type, rather than
     * using it directly.
     */
    private String timezone;

    //days of week, as a DAY_MASK bitmask
    private Integer on;
    /**
     * Repeat count read together with everyType; the shorter createDaily overloads pass 1.
     */
    private Integer every;

    private String triggerItem;
    private ScheduleConstants.TriggerRunType triggerRunType;
    private ScheduleConstants.TriggerEvent[] triggerEvents;

    private ScheduleConstants.MonthlyEveryType monthlyEveryType;

    private Integer dayOfWeek;


    /**
     * Day of month. 0 means "the last day" of month, depending on month
     */
    private Integer dayOfMonth;

    /**
     * Month from January to december
     */
    private Integer month;


    /**
     * Set to 'true' to stop logging all messages to the chat rooms
     */
    private boolean silent = false;

    /**
     * Turned on only by calculateFromNow(); it takes no part in equals, hashCode or toString, so
     * two schedules differing only here compare equal.
     */
    private boolean calculateFromNow;

    /**
     * runNow and runOnce are only ever switched on by their methods; no method here sets either
     * back to false.
     */
    private boolean runNow = false;
    private boolean runOnce = false;

    /**
     * Normally midnight in the resolved zone, as written by setEffectiveDate; setEffectiveDateRaw
     * and clone store values without that normalisation.
     */
    private DateTime effectiveDate;

    /**
     * Every other field starts null or false; a schedule built this way has no type, so every is*
     * check returns false until setType is called.
     */
    public Schedule()
    {
        this.calculateFromNow = false;
    }

    /**
     * Field-by-field copy that returns null for null input. The copy writes effectiveDate straight
     * to the field, so an unnormalised value set through setEffectiveDateRaw stays unnormalised.
     */
    public static Schedule clone(Schedule from)
    {
        if (null == from) return null;
        Schedule schedule = new Schedule();
        schedule.uuid = from.uuid;
        schedule.name = from.name;
        schedule.type = from.type;
        // New Time objects so that later mutation of the copy's times cannot reach the source.
        schedule.startTime = null == from.startTime ? null : (Time) from.startTime.clone();
        schedule.endTime = null == from.endTime ? null : (Time) from.endTime.clone();
        schedule.everyType = from.everyType;
        schedule.monthlyEveryType = from.monthlyEveryType;
        schedule.timezone = from.timezone;
        schedule.on = from.on;
        schedule.every = from.every;
        schedule.dayOfMonth = from.dayOfMonth;
        schedule.dayOfWeek = from.dayOfWeek;
        schedule.month = from.month;
        schedule.runNow = from.runNow;
        schedule.silent = from.silent;
        schedule.runOnce = from.runOnce;
        // Array copy only; the enum elements themselves are shared, which is enough because enum
        // constants are singletons.
        schedule.triggerEvents = from.triggerEvents == null ? null : from.triggerEvents.clone();
        schedule.triggerItem = from.triggerItem;
        schedule.triggerRunType = from.triggerRunType;
        schedule.referenceTime = from.referenceTime != null ? new DateTime(from.referenceTime) : null;
        schedule.effectiveDate = from.effectiveDate != null ? new DateTime(from.effectiveDate) : null;
        schedule.calculateFromNow = from.calculateFromNow;
        return schedule;
    }

    /**
     * Convenience overload: random uuid, no effective date, and through the delegation an every
     * value of 1.
     */
    public static Schedule createDaily(final String name, final Time startTime, @N final Time endTime,
                                       final String timezone, Integer on, DateTime referenceTime)
    {
        return createDaily(UUID.randomUUID().toString(), name, startTime, endTime, timezone, on, referenceTime, null);
    }

    public static Schedule createDaily(final String uuid, final String name, final Time startTime, @N final Time endTime,
                                       final String timezone, Integer on, DateTime referenceTime)
    {
        return createDaily(uuid, name, startTime, endTime, timezone, on, referenceTime, null);
    }


    public static Schedule createDaily(final String uuid, final String name, final Time startTime, @N final Time endTime,
                                       final String timezone, Integer on, DateTime referenceTime, DateTime effectiveDate)
    {
        return createDaily(uuid, name, startTime, endTime, timezone, on, referenceTime, effectiveDate, 1);
    }


    /**
     * Type is set first and timezone before effectiveDate so the effective-date normalisation sees
     * both; everyType is explicitly null for daily schedules.
     */
    public static Schedule createDaily(final String uuid, final String name, final Time startTime, @N final Time endTime,
                                       final String timezone, Integer on, DateTime referenceTime, DateTime effectiveDate, Integer every)
    {
        return new Schedule()
                .setType(ScheduleConstants.ScheduleType.DAILY)
                .setStartTime(startTime)
                .setEndTime(endTime)
                .setEveryType(null)
                .setTimezone(timezone)
                .setOn(on)
                .setEvery(every)
                .setName(name)
                .setReferenceTime(referenceTime)
                .setUuid(uuid)
                .setEffectiveDate(effectiveDate);
    }

    /**
     * Same chain as the daily factory but typed WEEKLY and carrying the caller's everyType.
     */
    public static Schedule createWeeklyScheduleRetention(
            final String uuid, final String name, final Time startTime, @N final Time endTime,
            final String timezone, Integer on, DateTime referenceTime, DateTime effectiveDate, Integer every, ScheduleConstants.EveryType everyType)
    {
        return new Schedule()
                .setType(ScheduleConstants.ScheduleType.WEEKLY)
                .setStartTime(startTime)
                .setEndTime(endTime)
                .setEveryType(everyType)
                .setTimezone(timezone)
                .setOn(on)
                .setEvery(every)
                .setName(name)
                .setReferenceTime(referenceTime)
                .setUuid(uuid)
                .setEffectiveDate(effectiveDate);
    }

    /**
     * Adds the monthly fields on top of the weekly chain; dayOfMonth is stored raw, so the
     * last-day marker survives until getDayOfMonth resolves it.
     */
    public static Schedule createMonthlyScheduleRetention(
            final String uuid, final String name, final Time startTime, @N final Time endTime,
            final String timezone, Integer on, DateTime referenceTime, DateTime effectiveDate,
            Integer every, ScheduleConstants.EveryType everyType, Integer dayOfWeek, Integer dayOfMonth, Integer month, ScheduleConstants.MonthlyEveryType monthlyEveryType)
    {
        return new Schedule()
                .setType(ScheduleConstants.ScheduleType.MONTHLY)
                .setStartTime(startTime)
                .setEndTime(endTime)
                .setEveryType(everyType)
                .setTimezone(timezone)
                .setOn(on)
                .setEvery(every)
                .setName(name)
                .setReferenceTime(referenceTime)
                .setUuid(uuid)
                .setEffectiveDate(effectiveDate)
                .setDayOfWeek(dayOfWeek)
                .setDayOfMonth(dayOfMonth)
                .setMonth(month)
                .setMonthlyEveryType(monthlyEveryType);

    }

    public static Schedule createPeriodical(final String name, ScheduleConstants.EveryType everyType, int every)
    {
        return createPeriodical(UUID.randomUUID().toString(), name, everyType, every, null, null);
    }

    /**
     * uuid must be non-null, because calling toString on a null UUID throws NullPointerException.
     */
    public static Schedule createPeriodical(UUID uuid, String name, ScheduleConstants.EveryType everyType, int every)
    {
        return createPeriodical(uuid.toString(), name, everyType, every, null, null);
    }

    public static Schedule createPeriodical(UUID uuid, final String name, ScheduleConstants.EveryType everyType,
                                            int every, DateTime referenceTime)
    {
        return createPeriodical(uuid.toString(), name, everyType, every, referenceTime, null);
    }

    public static Schedule createPeriodical(final String uuid, final String name, ScheduleConstants.EveryType everyType,
                                            int every, DateTime referenceTime)
    {
        return createPeriodical(uuid, name, everyType, every, referenceTime, null);
    }

    public static Schedule createPeriodical(final String uuid, final String name, ScheduleConstants.EveryType everyType,
                                            int every, DateTime referenceTime, DateTime effectiveDate)
    {
        // Periodic schedules start at midnight in the default timezone and have no end time, on
        // every day of the week. Timezone is set before effectiveDate so the
        // normalization uses it.
        return new Schedule()
                .setType(ScheduleConstants.ScheduleType.PERIODICALLY)
                .setStartTime(new Time(0, 0, 0))
                .setEndTime(null)
                .setEveryType(everyType)
                .setTimezone(DatetimeUtils.getDefaultTimezone().getID())
                .setOn(ScheduleConstants.DAY_MASK_ALL)
                .setEvery(every)
                .setName(name)
                .setUuid(uuid)
                .setReferenceTime(referenceTime)
                .setEffectiveDate(effectiveDate);
    }


    /**
     * Like the periodic factory above but with the caller's start time and timezone; it still runs
     * on all days and has no end time.
     */
    public static Schedule createPeriodical(final String uuid, final String name, ScheduleConstants.EveryType everyType,
                                            int every, DateTime referenceTime, DateTime effectiveDate,
                                            Time startTime, String timezone)
    {
        return new Schedule()
                .setType(ScheduleConstants.ScheduleType.PERIODICALLY)
                .setStartTime(startTime)
                .setEndTime(null)
                .setEveryType(everyType)
                .setTimezone(timezone)
                .setOn(ScheduleConstants.DAY_MASK_ALL)
                .setEvery(every)
                .setName(name)
                .setUuid(uuid)
                .setReferenceTime(referenceTime)
                .setEffectiveDate(effectiveDate);
    }

    /**
     * Delegates to ScheduleUtils with this schedule's type and raw timezone, the same resolution
     * getEffectiveDate and setEffectiveDate apply.
     */
    public String resolveTimezone()
    {
        return ScheduleUtils.resolveTimezone(this.getType(), this.timezone);
    }

    /**
     * Converts the on bitmask into the ordinals of the DAY_MASK constants whose bits are all set.
     * For example, if on holds exactly the bits of the first and third constants, the result is
     * {0, 2}. on must be non-null, otherwise unboxing it throws NullPointerException.
     */
    public Set<Integer> maskToSet()
    {
        Set<Integer> set = new HashSet<>(7);

        for (ScheduleConstants.DAY_MASK val : ScheduleConstants.DAY_MASK.values())
        {
            // Compares against the full value rather than testing for non-zero, so a constant
            // counts only when every one of its bits is present.
            if ((on & val.getValue()) == val.getValue())
            {
                set.add(val.ordinal());
            }
        }

        return set;
    }

    /**
     * Ordinals of every DAY_MASK constant, independent of any schedule's on value.
     */
    public static Set<Integer> allDaysSet()
    {
        Set<Integer> set = new HashSet<>(7);

        for (ScheduleConstants.DAY_MASK val : ScheduleConstants.DAY_MASK.values())
        {
            set.add(val.ordinal());
        }

        return set;
    }

    /**
     * beChatty and beSilent flip the same flag that isSilent and canChat read.
     */
    public Schedule beChatty()
    {
        this.silent = false;
        return this;
    }

    public Schedule beSilent()
    {
        this.silent = true;
        return this;
    }

    public Schedule calculateFromNow()
    {
        this.calculateFromNow = true;
        return this;
    }

    /**
     * Converts the stored instant to the zone resolved now, so if type or timezone changed after
     * the date was set, the instant stays the same but the wall time moves. For example, a
     * midnight stored in one zone and read after switching to a zone five hours behind comes back
     * as 19:00 of the previous day.
     */
    public DateTime getEffectiveDate()
    {
        if (effectiveDate == null) return null;

        final String resolvedTimezone = ScheduleUtils.resolveTimezone(getType(), this.timezone);
        // TimeZone.getTimeZone returns GMT for an ID it does not recognise, so an unknown timezone
        // falls back to GMT here instead of failing.
        final DateTimeZone dtzTargetZone = DateTimeZone.forTimeZone(TimeZone.getTimeZone(resolvedTimezone));
            return effectiveDate.toDateTime(dtzTargetZone);
    }

    /**
     * A null argument leaves any existing effective date untouched; only setEffectiveDateRaw can
     * clear it.
     */
    public Schedule setEffectiveDate(DateTime effectiveDate)
    {
        if (effectiveDate != null)
        {
            final String resolvedTimezone = ScheduleUtils.resolveTimezone(getType(), this.timezone);
            final DateTimeZone dtzTargetZone = DateTimeZone.forTimeZone(TimeZone.getTimeZone(resolvedTimezone));
            // withTimeAtStartOfDay truncates to midnight in the argument's own zone, then
            // withZoneRetainFields keeps that calendar date and 00:00 but reinterprets them in the
            // target zone. For example, a 15:30 input becomes 00:00 of the same calendar day in
            // the target zone, which is a different instant when the two zones differ.
            this.effectiveDate = effectiveDate.withTimeAtStartOfDay().withZoneRetainFields(dtzTargetZone);
        }
        return this;
    }

    /**
     * This method should only be used when we want to give the parameter do directly into the member field, whatever you give us is what you get.
     *
     * @param effectiveDate DateTime for effective date
     * @return Returns what you get in param as instance variable
     */
    public Schedule setEffectiveDateRaw(DateTime effectiveDate)
    {
        // Unlike setEffectiveDate, null here clears the field and no truncation or zone change is
        // applied.
        this.effectiveDate = effectiveDate;
        return this;
    }

    public boolean isCalculateFromNow()
    {
        return this.calculateFromNow;
    }

    /**
     * Uses equals on the constant, so a null type returns false rather than throwing.
     */
    public boolean isDailyWeekly()
    {
        return ScheduleConstants.ScheduleType.DAILY.equals(this.type) || ScheduleConstants.ScheduleType.WEEKLY.equals(this.type);
    }

    public boolean isMonthlyYearly()
    {
        // True for any of the three month-based types, including the combined MONTHLY_YEARLY
        // value.
        return ScheduleConstants.ScheduleType.MONTHLY_YEARLY.equals(this.type)
                || ScheduleConstants.ScheduleType.MONTHLY.equals(this.type)
                || ScheduleConstants.ScheduleType.YEARLY.equals(this.type);
    }

    public boolean isPeriodic()
    {
        return ScheduleConstants.ScheduleType.PERIODICALLY.equals(this.type);
    }


    public boolean isTrigger()
    {
        return ScheduleConstants.ScheduleType.TRIGGER.equals(this.type);
    }

    public Schedule setName(String name)
    {
        this.name = name;
        return this;
    }

    public String getUuid()
    {
        return uuid;
    }

    public Schedule setUuid(String uuid)
    {
        this.uuid = uuid;
        return this;
    }

    public ScheduleConstants.ScheduleType getType()
    {
        return type;
    }

    /**
     * Changing type after setEffectiveDate does not renormalise the stored date; it only changes
     * the zone getEffectiveDate converts to.
     */
    public Schedule setType(ScheduleConstants.ScheduleType type)
    {
        this.type = type;
        return this;
    }

    public Time getStartTime()
    {
        return startTime;
    }

    public Schedule setStartTime(Time startTime)
    {
        this.startTime = startTime;
        return this;
    }

    public Time getEndTime()
    {
        return endTime;
    }

    public Schedule setEndTime(Time endTime)
    {
        this.endTime = endTime;
        return this;
    }

    public ScheduleConstants.EveryType getEveryType()
    {
        return everyType;
    }

    public Schedule setEveryType(ScheduleConstants.EveryType everyType)
    {
        this.everyType = everyType;
        return this;
    }

    public String getTimezone()
    {
        return timezone;
    }

    /**
     * Same rule as setType: the stored effective date keeps the zone it was normalised with, and
     * only its later reading changes.
     */
    public Schedule setTimezone(String timezone)
    {
        this.timezone = timezone;
        return this;
    }

    public Integer getOn()
    {
        return on;
    }

    /**
     * maskToSet unboxes this value, so it must be non-null before that method is called.
     */
    public Schedule setOn(Integer on)
    {
        this.on = on;
        return this;
    }

    public Integer getEvery()
    {
        return every;
    }

    public Schedule setEvery(Integer every)
    {
        this.every = every;
        return this;
    }

    public ScheduleConstants.MonthlyEveryType getMonthlyEveryType()
    {
        return monthlyEveryType;
    }

    public Schedule setMonthlyEveryType(ScheduleConstants.MonthlyEveryType monthlyEveryType)
    {
        this.monthlyEveryType = monthlyEveryType;
        return this;
    }

    public Integer getDayOfWeek()
    {
        return dayOfWeek;
    }

    public Schedule setDayOfWeek(Integer dayOfWeek)
    {
        this.dayOfWeek = dayOfWeek;
        return this;
    }

    /**
     * If the stored value is 0, it means last day of the set month in getMonth(). If no month, use current month
     *
     * @return day of month. If 0, returns the last day of the specified month. If no month specified, use current month
     */
    public Integer getDayOfMonth()
    {
        // The null check comes first so a missing day is returned as null instead of failing on
        // unboxing; only the marker value triggers a calculation.
        if (null != dayOfMonth && ScheduleConstants.LAST_DAY_OF_MONTH == dayOfMonth)
        {
            return getLastDayOfMonth();
        }

        return dayOfMonth;
    }

    /**
     * Length of the schedule's month in the current year, using the current month when no fixed
     * month is set. For example, with month 2 the result is 29 in a leap year and 28 otherwise, so
     * repeated calls can return different values as the clock moves.
     */
    private int getLastDayOfMonth()
    {
        DateTime dtzNow = DatetimeUtils.getCurrentDatetime();

        int month = (null == getMonth() || ScheduleConstants.EVERY_EACH_MONTH == getMonth()) ? dtzNow.getMonthOfYear() : getMonth();
        // YearMonth.of throws DateTimeException if the stored month lies outside 1 to 12.
        return YearMonth.of(dtzNow.getYear(), month).lengthOfMonth();
    }

    /**
     * Stores the raw value, marker included; equals and hashCode also use the raw field, not the
     * derived getter.
     */
    public Schedule setDayOfMonth(Integer dayOfMonth)
    {
        this.dayOfMonth = dayOfMonth;
        return this;
    }

    public Integer getMonth()
    {
        return month;
    }

    public Schedule setMonth(Integer month)
    {
        this.month = month;
        return this;
    }

    public String getName()
    {
        return name;
    }


    public boolean isSilent()
    {
        return silent;
    }

    /**
     * Always the opposite of isSilent.
     */
    public boolean canChat()
    {
        return !silent;
    }

    public boolean isRunNow()
    {
        return runNow;
    }

    public Schedule runNow()
    {
        this.runNow = true;
        return this;
    }

    public Schedule setReferenceTime(DateTime referenceTime)
    {
        this.referenceTime = referenceTime;
        return this;
    }

    public DateTime getReferenceTime()
    {
        return referenceTime;
    }

    public ScheduleConstants.TriggerEvent[] getTriggerEvents()
    {
        return triggerEvents;
    }

    /**
     * Stores the caller's array itself, so later changes to that array show through
     * getTriggerEvents; clone is the path that copies it.
     */
    public Schedule setTriggerEvents(ScheduleConstants.TriggerEvent[] triggerEvents)
    {
        this.triggerEvents = triggerEvents;
        return this;
    }

    public String getTriggerItem()
    {
        return triggerItem;
    }

    public Schedule setTriggerItem(String triggerItem)
    {
        this.triggerItem = triggerItem;
        return this;
    }

    public ScheduleConstants.TriggerRunType getTriggerRunType()
    {
        return triggerRunType;
    }

    public Schedule setTriggerRunType(ScheduleConstants.TriggerRunType triggerRunType)
    {
        this.triggerRunType = triggerRunType;
        return this;
    }

    public boolean isRunOnce()
    {
        return runOnce;
    }

    public Schedule runOnce()
    {
        this.runOnce = true;
        return this;
    }

    @Override
    public boolean equals(Object o)
    {
        // getClass rather than instanceof, so an instance of a subclass never equals a plain
        // Schedule.
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Schedule that = (Schedule) o;

        if (runNow != that.runNow) return false;
        if (runOnce != that.runOnce) return false;
        if (silent != that.silent) return false;
        if (dayOfMonth != null ? !dayOfMonth.equals(that.dayOfMonth) : that.dayOfMonth != null)
            return false;
        if (dayOfWeek != null ? !dayOfWeek.equals(that.dayOfWeek) : that.dayOfWeek != null)
            return false;
        if (endTime != null ? !endTime.equals(that.endTime) : that.endTime != null) return false;
        if (every != null ? !every.equals(that.every) : that.every != null) return false;
        if (everyType != that.everyType) return false;
        if (month != null ? !month.equals(that.month) : that.month != null) return false;
        if (monthlyEveryType != that.monthlyEveryType) return false;
        if (name != null ? !name.equals(that.name) : that.name != null) return false;
        if (on != null ? !on.equals(that.on) : that.on != null) return false;
        if (referenceTime != null ? !referenceTime.equals(that.referenceTime) : that.referenceTime != null)
            return false;
        if (startTime != null ? !startTime.equals(that.startTime) : that.startTime != null)
            return false;
        if (timezone != null ? !timezone.equals(that.timezone) : that.timezone != null)
            return false;
        if (type != that.type) return false;
        if (uuid != null ? !uuid.equals(that.uuid) : that.uuid != null) return false;
        // Joda DateTime equality compares chronology, zone included, as well as the instant, so
        // the same moment held in two zones makes the schedules unequal.
        if (effectiveDate != null ? !effectiveDate.equals(that.effectiveDate) : that.effectiveDate != null)
            return false;

        return true;
    }

    @Override
    public int hashCode()
    {
        // Uses the same eighteen fields as equals with the usual multiply-by-31 combination,
        // keeping equal schedules on equal hashes; since the fields are mutable, changing one
        // changes the hash.
        int result = uuid != null ? uuid.hashCode() : 0;
        result = 31 * result + (name != null ? name.hashCode() : 0);
        result = 31 * result + (referenceTime != null ? referenceTime.hashCode() : 0);
        result = 31 * result + (type != null ? type.hashCode() : 0);
        result = 31 * result + (startTime != null ? startTime.hashCode() : 0);
        result = 31 * result + (endTime != null ? endTime.hashCode() : 0);
        result = 31 * result + (everyType != null ? everyType.hashCode() : 0);
        result = 31 * result + (timezone != null ? timezone.hashCode() : 0);
        result = 31 * result + (on != null ? on.hashCode() : 0);
        result = 31 * result + (every != null ? every.hashCode() : 0);
        result = 31 * result + (monthlyEveryType != null ? monthlyEveryType.hashCode() : 0);
        result = 31 * result + (dayOfWeek != null ? dayOfWeek.hashCode() : 0);
        result = 31 * result + (dayOfMonth != null ? dayOfMonth.hashCode() : 0);
        result = 31 * result + (month != null ? month.hashCode() : 0);
        result = 31 * result + (silent ? 1 : 0);
        result = 31 * result + (runNow ? 1 : 0);
        result = 31 * result + (runOnce ? 1 : 0);
        result = 31 * result + (effectiveDate != null ? effectiveDate.hashCode() : 0);
        return result;
    }

    @Override
    public String toString()
    {
        // Prints the trigger fields that equals ignores but still leaves out calculateFromNow;
        // Arrays.toString lists the trigger events instead of printing an array identity.
        return "Schedule{" +
                "uuid='" + uuid + '\'' +
                ", name='" + name + '\'' +
                ", referenceTime=" + referenceTime +
                ", type=" + type +
                ", startTime=" + startTime +
                ", endTime=" + endTime +
                ", everyType=" + everyType +
                ", timezone='" + timezone + '\'' +
                ", on=" + on +
                ", every=" + every +
                ", triggerItem='" + triggerItem + '\'' +
                ", triggerRunType=" + triggerRunType +
                ", triggerEvents=" + Arrays.toString(triggerEvents) +
                ", monthlyEveryType=" + monthlyEveryType +
                ", dayOfWeek=" + dayOfWeek +
                ", dayOfMonth=" + dayOfMonth +
                ", month=" + month +
                ", silent=" + silent +
                ", runNow=" + runNow +
                ", runOnce=" + runOnce +
                ", effectiveDate=" + effectiveDate +
                '}';
    }
}
