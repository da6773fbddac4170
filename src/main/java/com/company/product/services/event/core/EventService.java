/*
 * The Spring-facing contract of the event service: everything EventGenerator offers for the SOURCE
 * enum, plus job-alarm clearing, per-type alarm clearing, custom alerters, source-wide dismissal
 * and purging of old rows. PlatformAlerter calls it through a lazy reference, and
 * PlatformEventService implements it.
 */
package com.company.product.services.event.core;

import com.company.product.services.core.model.HasTypeId;
import com.company.product.services.event.PlatformEventConstants.SEVERITY;
import com.company.product.services.event.PlatformEventConstants.SOURCE;
import com.company.product.services.event.core.interfaces.EventGenerator;
import com.company.product.services.util.logging.Alerter;

import java.util.List;

import org.joda.time.DateTime;

/**
 * The program's event service as its callers see it through the Spring context: EventGenerator
 * plus the public calls of AbstractEventService, outside that interface, that its callers use.
 */
public interface EventService extends EventGenerator<SOURCE> {

    void clearJobAlarms(SEVERITY severity, boolean dismissibleOnly, Long... id) throws EventServiceException;

    void clearAllJobAlarms(boolean dismissibleOnly) throws EventServiceException;

    void clearAlarms(HasTypeId type, Long id, SEVERITY severity, boolean dismissibleOnly) throws EventServiceException;

    void setCustomAlerterFor(Alerter alerter, Class... eventClasses);

    /**
     * source is a SOURCE ordinal, as an Event row stores it; 0 is the ordinal of ANY.
     */
    void dismissAlarmWithSource(Integer source, List<SEVERITY> severities, Long lParam) throws EventServiceException;

    void toggleJobAlarms(boolean hidden, Long jobId) throws EventServiceException;

    void removeOlderThan(DateTime killAllBefore) throws EventServiceException;
}
