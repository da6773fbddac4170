/*
 * Bundles what one callback run needs: the callback, the schedule it belongs to, a deadline and
 * the account. The constructor stores the four references as given, every field is final, and each
 * getter returns its field unchanged.
 */
package com.company.product.services.util.schedule.model;

import com.company.product.services.authentication.model.AccountInfo;

import org.joda.time.DateTime;

public class CallbackRunRequest
{
    private final ScheduleCallback callback;
    private final Schedule schedule;
    private final DateTime deadline;
    private final AccountInfo accountInfo;

    public CallbackRunRequest(ScheduleCallback callback, Schedule schedule, DateTime deadline, AccountInfo accountInfo)
    {
        this.callback = callback;
        this.schedule = schedule;
        this.deadline = deadline;
        this.accountInfo = accountInfo;
    }

    public DateTime getDeadline()
    {
        return deadline;
    }

    public ScheduleCallback getCallback()
    {
        return callback;
    }

    public Schedule getSchedule()
    {
        return schedule;
    }

    public AccountInfo getAccountInfo()
    {
        return accountInfo;
    }
}
