/*
 * Holds the runtime state kept alongside one schedule: its callback, account, enabled flag, next
 * run time and run and skip counters. A new instance starts enabled with both counters at zero and
 * no next run time until setNextRunTz is called. The counters are AtomicLong, so increments from
 * several threads are never lost, while the other fields are plain references with no such
 * guarantee. getRunCount returns a snapshot value, whereas getSkipCount hands out the live
 * counter.
 */
package com.company.product.services.util.schedule.model;

import com.company.product.services.authentication.model.AccountInfo;
import com.company.product.services.core.annotations.N;

import java.util.concurrent.atomic.AtomicLong;

import org.joda.time.DateTime;

public class ScheduleMetadata
{
    private DateTime nextRunTz;
    private Schedule schedule;
    private ScheduleCallback scheduleCallback;
    private AccountInfo accountInfo;
    private boolean enabled;
    /**
     * AtomicLong so that incrementRunCount and incrementSkipCount stay correct when called from
     * different threads.
     */
    private AtomicLong runCount;
    private AtomicLong skipCount;

    public ScheduleMetadata(Schedule schedule, @N AccountInfo accountInfo, ScheduleCallback scheduleCallback)
    {
        this.schedule = schedule;
        this.accountInfo = accountInfo;
        this.scheduleCallback = scheduleCallback;

        this.enabled = true;

        this.runCount = new AtomicLong(0);
        this.skipCount = new AtomicLong(0);
    }

    public long getRunCount()
    {
        return runCount.get();
    }

    /**
     * Returns the counter object itself, so callers see later increments and can also change it
     * directly.
     */
    public AtomicLong getSkipCount()
    {
        return skipCount;
    }

    public void incrementRunCount()
    {
        runCount.incrementAndGet();
    }
    public void incrementSkipCount()
    {
        skipCount.incrementAndGet();
    }

    public boolean isEnabled()
    {
        return enabled;
    }

    public ScheduleMetadata setEnabled(boolean enabled)
    {
        this.enabled = enabled;
        return this;
    }

    public Schedule getSchedule()
    {
        return schedule;
    }

    public ScheduleCallback getScheduleCallback()
    {
        return scheduleCallback;
    }

    public DateTime getNextRunTz()
    {
        return nextRunTz;
    }

    public AccountInfo getAccountInfo()
    {
        return accountInfo;
    }

    /**
     * Unlike the other setters this returns void, so it cannot be chained.
     */
    public void setNextRunTz(DateTime nextRunTz)
    {
        this.nextRunTz = nextRunTz;
    }

    public ScheduleMetadata setAccountInfo(AccountInfo accountInfo)
    {
        this.accountInfo = accountInfo;
        return this;
    }

    public ScheduleMetadata setSchedule(Schedule schedule)
    {
        this.schedule = schedule;
        return this;
    }

    public ScheduleMetadata setScheduleCallback(ScheduleCallback scheduleCallback)
    {
        this.scheduleCallback = scheduleCallback;
        return this;
    }
}
