/*
 * Fills the hooks of AbstractEventService for this program. The inherited logic asks it for the
 * acting user, whether to notify and save, how to report a notification, an item's type and a
 * job's execution id. It answers from the run-as account, the severity order, the main log and the
 * current thread's job info. Only clearAlarmsForItem is overridden, to wrap the inherited work in
 * a new transaction.
 */
package com.company.product.services.event.core;

import com.company.product.PlatformConstants;
import com.company.product.services.authentication.model.AccountInfo;
import com.company.product.services.authentication.runas.RunAsService;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.HasTypeId;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.PlatformEventConstants.SEVERITY;
import com.company.product.services.event.PlatformEventConstants.SOURCE;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.interfaces.BasicEvent;
import com.company.product.services.event.core.model.Event;
import com.company.product.services.i18n.LangPlatform;
import com.company.product.services.util.logging.AbstractLoggingService;

import org.slf4j.Logger;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * The program's event service. Every event is saved; warnings and errors are also told to the
 * main log as notifications.
 */
@Service("eventService")
public class PlatformEventService extends AbstractEventService<SOURCE> implements EventService {

    /**
     * Work with no current account, or with an account lacking a user id, is attributed to
     * PlatformConstants.DEFAULT_SYSTEM_USER_ID instead.
     */
    @Override
    protected Long getCurrentUserId() {
        final AccountInfo account = RunAsService.getCurrentAccount();
        return account != null && account.getUserId() != null ? account.getUserId() : PlatformConstants.DEFAULT_SYSTEM_USER_ID;
    }

    /**
     * Compares ordinals: DEBUG and INFO give false, WARNING and ERROR give true; reordering
     * SEVERITY would change this.
     */
    @Override
    protected boolean isNotificationAllowed(final SEVERITY severity) {
        return severity.compareTo(SEVERITY.WARNING) >= 0;
    }

    @Override
    protected boolean isSaveAllowed(final Event newEvent) {
        return true;
    }

    /**
     * The text is always English, whatever Lang's locale is, because LangPlatform.get fixes
     * Locale.ENGLISH. The job id goes in as a String so MessageFormat does not group its digits
     * (1234 would become 1,234), and a null id prints as "null". ERROR goes to logger.error, every
     * other severity to logger.warn.
     */
    @Override
    protected void sendExternalNotification(@N final Event persistedEvent, final BasicEvent event, final EventJobInfo currentJobInfo) {
        final String message = LangPlatform.get("services.event.notification", persistedEvent.getSeverity(), persistedEvent.getName(),
                persistedEvent.getTitle(), persistedEvent.getDescription(), String.valueOf(currentJobInfo.getJobId()));
        final Logger logger = AbstractLoggingService.getLoggerByName(PlatformConstants.LOG_NAME_MAIN);
        if (persistedEvent.getSeverity() == SEVERITY.ERROR) {
            logger.error(message);
        } else {
            logger.warn(message);
        }
    }

    /**
     * Items that are not HasTypeId fail with the unchecked FeatureNotSupportedException rather
     * than yielding a null type.
     */
    @Override
    protected HasTypeId resolveType(final Identifiable item) {
        if (item instanceof HasTypeId) {
            return (HasTypeId) item;
        }
        throw new FeatureNotSupportedException("no type id for " + item.getClass().getName());
    }

    /**
     * Known only from the thread's job info of the same job.
     */
    @Override
    protected Long getJobExecutionId(final Long jobId) {
        final EventJobInfo threadInfo = jobInfo.get();
        return threadInfo != null && jobId.equals(threadInfo.getJobId()) ? threadInfo.getJobExecutionId() : null;
    }

    /**
     * The inherited method calls clearAlarmsByLRParam on this object, past the transactional proxy,
     * so the transaction is opened here.
     */
    @Override
    @Transactional(readOnly = false, propagation = Propagation.REQUIRES_NEW)
    public void clearAlarmsForItem(final Identifiable item) {
        super.clearAlarmsForItem(item);
    }
}
