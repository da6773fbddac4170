/*
 * Carries a schedule callback together with an account and a new next-run time as one value; the
 * constructor stores the three references as given and each getter returns its field unchanged.
 */
package com.company.product.services.util.schedule.model;

import com.company.product.services.authentication.model.AccountInfo;

import org.joda.time.DateTime;

public class CallbackNotifyRequest
{
    private final ScheduleCallback callback;
    private final DateTime newNextRunTz;
    private final AccountInfo accountInfo;

    public CallbackNotifyRequest(ScheduleCallback callback, DateTime newNextRunTz, AccountInfo accountInfo)
    {
        this.callback = callback;
        this.newNextRunTz = newNextRunTz;
        this.accountInfo = accountInfo;
    }

    public ScheduleCallback getCallback()
    {
        return callback;
    }

    public DateTime getNewNextRunTz()
    {
        return newNextRunTz;
    }

    public AccountInfo getAccountInfo()
    {
        return accountInfo;
    }
}
