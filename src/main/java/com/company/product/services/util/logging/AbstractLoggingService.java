/*
 * Static access to slf4j loggers by name, so callers share whatever logger is configured for that
 * name.
 */
package com.company.product.services.util.logging;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Named loggers (log4j2 behind slf4j; names as PlatformConstants.LOG_NAME_*, configured in log4j2.xml).
 */
public abstract class AbstractLoggingService
	{
	public static Logger getLoggerByName(String name)
		{
		return LoggerFactory.getLogger(name);
		}
	}
