/*
 * Declares the scheduling contract: register or replace a schedule with its callback, look
 * schedules up by UUID, remove them, switch them on or off, and process due runs through
 * doNextRuns.
 */
package com.company.product.services.util.schedule;

import com.company.product.services.authentication.model.AccountInfo;
import com.company.product.services.core.annotations.N;
import com.company.product.services.util.schedule.model.Schedule;
import com.company.product.services.util.schedule.model.ScheduleCallback;

import java.util.List;

public interface ScheduleService {

    Schedule get(String uuid);

    List<Schedule> get(List<String> uuidList);

    /**
     * The account may be null, in which case the schedule is not tied to a tenant.
     */
    void add(Schedule schedule, @N AccountInfo accountInfo, ScheduleCallback scheduleCallback);

    boolean remove(String uuid);

    void remove(List<String> uuidList);

    /**
     * SchedulerThread calls this repeatedly from its polling loop.
     */
    void doNextRuns();

    void disableAll();

    void enableAll();

    void enable(List<String> uuidList);

    void disable(List<String> uuidList);
}
