/*
 * Spring bean "AlerterScheduling": a PlatformAlerter whose own logging goes to the
 * LOG_NAME_SCHEDULING logger, which it fetches at construction.
 */
package com.company.product.services.util.logging;

import com.company.product.PlatformConstants;

import org.springframework.stereotype.Component;

/**
 * The alerter of the schedule service, on the Scheduling logger.
 */
@Component("AlerterScheduling")
public class SchedulingAlerter extends PlatformAlerter
	{
	public SchedulingAlerter()
		{
		super(AbstractLoggingService.getLoggerByName(PlatformConstants.LOG_NAME_SCHEDULING));
		}
	}
