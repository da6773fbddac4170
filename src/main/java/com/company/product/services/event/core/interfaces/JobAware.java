/*
 * Holds the EventJobInfo that ties events to a job; PlatformAlerter implements both methods.
 */
package com.company.product.services.event.core.interfaces;

import com.company.product.services.event.core.dto.EventJobInfo;

public interface JobAware {

    EventJobInfo getJobInfo();

    void setJobInfo(EventJobInfo jobInfo);
}
