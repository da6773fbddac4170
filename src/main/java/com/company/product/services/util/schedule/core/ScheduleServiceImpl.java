/*
 * Binds the shared scheduling logic of AbstractScheduleService to a single ScheduleHolder, so
 * every tenant identifier maps to the same set of schedules.
 */
package com.company.product.services.util.schedule.core;

import com.company.product.utils.DatetimeUtils;

import javax.annotation.PostConstruct;

import org.springframework.stereotype.Service;

/**
 * The program's schedule service: one holder serves every tenant.
 */
@Service
public class ScheduleServiceImpl extends AbstractScheduleService {

    private final ScheduleHolder holder = new ScheduleHolder();

    /**
     * Starts SchedulerThread when the context starts.
     */
    @PostConstruct
    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void doNextRuns() {
        // Holding LOCK keeps this pass from overlapping other code that synchronizes on it, and
        // every due schedule is judged against one current time.
        synchronized (LOCK) {
            runSchedules(DatetimeUtils.getCurrentDatetime());
        }
    }

    @Override
    protected ScheduleHolder getScheduleHolder(String tenantIdentifier) {
        return holder;
    }

    @Override
    protected ScheduleHolder getScheduleHolder() {
        return holder;
    }
}
