package com.company.product.services.util.logging;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.core.interfaces.EventGenerator;

import java.io.OutputStream;

import org.slf4j.Logger;

/**
 * Interface Allows to use log and event messages
 */
public interface Alerter<E extends Enum> extends EventGenerator<E>
	{
	/**
	 * Creates a log message (according to severity) translating the token and formatting with arguments if required
	 * @param severity severity as in PlatformEventConstants
	 * @param options optional options
	 * @param token token to search for
	 * @param arguments arguments for MessageFormat
	 */
	void l7(PlatformEventConstants.SEVERITY severity, Options options, String token, Object... arguments);

	/**
	 * Sends a message to the alerter logger
	 */
	void debug(String message);

	/**
	 * Sends a formatted message with patterns inserted to the debug alerter logger
	 * Patterns are expressed in the MessageFormat style like {0} {1} ...
	 *
	 */
	void debug(String message, Object... arguments);


	/**
	 * Sends a message to the alerter logger
	 */
	void l7debug(String token, Object... arguments);


	/**
	 * Sends a message to the alerter logger
	 */
	void warn(String message);

	/**
	 * Print the className and cause message of exception plus the stack trace into the log
	 */
	void warn(Throwable throwable);

	/**
	 * Sends a formatted message with patterns inserted to the warn alerter logger
	 * Patterns are expressed in the MessageFormat style like {0} {1} ...
	 *
	 */
	void warn(String message, Object... arguments);

	/**
	 * Sends a message to the alerter logger
	 */
	void l7warn(String token, Object... arguments);

	/**
	 * Sends a message to the alerter logger using some options
	 *
	 * @param options optional options
	 * @param token e.g. "max.number.counter.exceeded"
	 * @param arguments arguments to format using Lang
	 */
	void l7warn(Options options, String token, Object... arguments);

	/**
	 * Sends a message to the info alerter logger
	 */
	void info(String message);

	/**
	 * Print the className and cause message of exception plus the stack trace into the log
	 */
	void info(Throwable throwable);

	/**
	 * Sends a formatted message with patterns inserted to the info alerter logger
	 * Patterns are expressed in the MessageFormat style like {0} {1} ...
	 */
	void info(String message, Object... arguments);

	/**
	 * Sends a translated message to the info alerter logger
	 */
	void l7info(String token, Object... arguments);

	/**
	 * Sends a translated message to the info alerter logger
	 * @param options optional options
	 */
	void l7info(Options options, String token, Object... arguments);

	/**
	 * Sends a message to the error alerter logger.
	 */
	void error(String message);

	/**
	 * Print the stack trace of the exception into the log
	 */
	void error(Throwable throwable);

	/**
	 * Sends a formatted message with patterns inserted to the error alerter logger. Patterns are
	 * expressed in the MessageFormat style like {0} {1} ...
	 */
	void error(String message, Object... arguments);

	/**
	 * Sends a translated message to the error alerter logger, formatting the token with the
	 * arguments.
	 */
	void l7error(String token, Object... arguments);

	/**
	 * Sends a translated message to the error alerter logger using some options
	 */
	void l7error(Options options, String token, Object... arguments);

	Logger getLogger();

	Logger getExceptionLogger();

	/**
	 * Allows to set some log prefix which gets unique in the scope of a thread.
	 * Only for some AbstractAlerter classes;
	 * @param prefix prefix to use
	 */
	void setLogPrefix(String prefix);


	/**
	 * Allows to set some log prefix which gets unique in the scope of a thread.
	 * Only for some AbstractAlerter classes;
	 * @param options to use
	 */
	void setLogPrefix(Options options);

	/**
	 * Allows to replace the topmost log prefix which gets unique in the scope of a thread.
	 * Only for some AbstractAlerter classes;
	 * @param options to use
	 */
	void replaceLogPrefix(Options options);


	/**
	 * Allows to reset the log prefix. Only for some AbstractAlerter classes;
	 */
	void resetLogPrefix();


	/**
	 * @return the current log prefix. Only for some AbstractAlerter classes;
	 */
	String getLogPrefix();

	/**
	 * @param severity PlatformEventConstants.SEVERITY.ERROR, SEVERITY.WARNING, SEVERITY.INFO or SEVERITY.DEBUG
	 * @return OutputStream that puts the entered string to the alerter
	 */
	OutputStream getOutputStream(PlatformEventConstants.SEVERITY severity);
	}
