/*
 * Immutable holder of a job id plus, optionally, an execution id or a schedule name, created only
 * through static factories.
 */
package com.company.product.services.event.core.dto;

public class EventJobInfo {

    private final Long jobId;
    private final Long jobExecutionId;
    private final String jobScheduleName;
    /**
     * Shared instance with all three fields null.
     */
    public static EventJobInfo EMPTY = new EventJobInfo(null, null, null);

    private EventJobInfo(Long jobId, Long jobExecutionId, String jobScheduleName) {
        this.jobId = jobId;
        this.jobExecutionId = jobExecutionId;
        this.jobScheduleName = jobScheduleName;
    }

    /**
     * Each factory sets jobId and at most one of the other two fields, so no instance carries both
     * an execution id and a schedule name.
     */
    public static EventJobInfo create(Long jobId, Long jobExecutionId) {
        return new EventJobInfo(jobId, jobExecutionId, null);
    }

    public static EventJobInfo create(Long jobId) {
        return new EventJobInfo(jobId, null, null);
    }

    public static EventJobInfo create(Long jobId, String jobScheduleName) {
        return new EventJobInfo(jobId, null, jobScheduleName);
    }

    public Long getJobId() {
        return jobId;
    }

    public Long getJobExecutionId() {
        return jobExecutionId;
    }

    public String getJobScheduleName() {
        return jobScheduleName;
    }

    @Override
    public String toString() {
        // Null fields print as the text null.
        return "EventJobInfo{" + "jobId=" + jobId + ", jobExecutionId=" + jobExecutionId + ", jobScheduleName=" + jobScheduleName + '}';
    }
}
