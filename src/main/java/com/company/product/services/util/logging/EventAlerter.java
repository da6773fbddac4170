/*
 * Spring bean "AlerterEvent": a PlatformAlerter bound to the LOG_NAME_EVENTS logger, which it
 * fetches once at construction.
 */
package com.company.product.services.util.logging;

import com.company.product.PlatformConstants;

import org.springframework.stereotype.Component;

/**
 * The alerter of the event service, on the Events logger.
 */
@Component("AlerterEvent")
public class EventAlerter extends PlatformAlerter
	{
	public EventAlerter()
		{
		super(AbstractLoggingService.getLoggerByName(PlatformConstants.LOG_NAME_EVENTS));
		}
	}
