package com.company.product.services.util.schedule.model;

import com.company.product.services.core.annotations.N;

import org.joda.time.DateTime;

/**
 * What a schedule does: its job, and the news of its next run.
 */
public interface ScheduleCallback {

    /**
     * Runs the job; the deadline is the end of the run's window, or null when the schedule has no end time.
     */
    void execute(@N DateTime deadline);

    /**
     * Tells the next run; null when a run-once schedule has finished.
     */
    void onNextRunDateDetermined(@N DateTime nextRun);
}
