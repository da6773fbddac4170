/*
 * Sends log messages at four severities to an SLF4J logger, each built either with MessageFormat
 * or by translating a token through Lang, then decorated by applyPrefix. Prefixes come from a
 * per-thread stack of strings held in a static ThreadLocal that all instances share: setLogPrefix
 * pushes, resetLogPrefix pops, so the two calls must be paired for a prefix to go out of scope.
 * Options may add item prefixes rendered through LangPlatform, with vids from the subclass's
 * resolveItemVid, and any part the thread prefix already contains is dropped. Throwables go
 * through logException, which splits a short description from the stack trace when an exception
 * logger is present.
 */
package com.company.product.services.util.logging;

import com.company.product.services.core.annotations.N;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.i18n.Lang;
import com.company.product.services.i18n.LangPlatform;
import com.company.product.utils.Utils;

import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.MessageFormat;
import java.util.Stack;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.Level;
import org.slf4j.Logger;

/**
 * Useful abstract implementation of Alerter interface
 */
public abstract class AbstractAlerter<E extends Enum> implements Alerter<E>
	{
	/**
	 * May be null; every message method checks for null first and then logs nothing.
	 */
	protected Logger						logger;
	/**
	 * May be null; logException then writes the full stack trace to logger instead.
	 */
	private Logger							exceptionLogger;

	/**
	 * Static, so the stack is shared across all alerter instances but separate for each thread;
	 * its top entry is the prefix in effect.
	 */
	private static final ThreadLocal<Stack<String>>	defaultPrefix		= new ThreadLocal<>();

	private static final String				DEFAULT_USER_LOG_INFO	= "";

	protected AbstractAlerter(final Logger logger, @N final Logger exceptionLogger)
		{
		this.logger= logger;
		this.exceptionLogger= exceptionLogger;
		}


	/**
	 * Unlike the single-severity methods, this one does not check whether the level is enabled, so
	 * Lang.get always runs; any severity other than DEBUG, WARNING or ERROR, such as INFO, logs at
	 * info.
	 */
	@Override
	public void l7(final PlatformEventConstants.SEVERITY severity,
	        final Options options, final String token, final Object... arguments)
		{
		if (logger != null)
			switch (severity)
				{
				case DEBUG:
					logger.debug(applyPrefix(options,Lang.get(token, arguments)));
					break;
				case WARNING:
					logger.warn(applyPrefix(options,Lang.get(token, arguments)));
					break;
				case ERROR:
					logger.error(applyPrefix(options,Lang.get(token, arguments)));
					break;
				default:
					logger.info(applyPrefix(options,Lang.get(token, arguments)));
					break;
				}
		}


	@Override
	public void debug(final String message)
		{
		// The enabled check comes first, so prefixing and formatting are skipped when debug output
		// is off; the other level methods follow the same pattern.
		if ((logger != null) && (logger.isDebugEnabled()))
			logger.debug(applyPrefix(null,message));
		}


	@Override
	public void debug(final String message, final Object... arguments)
		{
		if ((logger != null) && (logger.isDebugEnabled()))
			logger.debug(applyPrefix(null,MessageFormat.format(message, arguments)));
		}


	@Override
	public void l7debug(final String token, final Object... arguments)
		{
		if ((logger != null) && (logger.isDebugEnabled()))
			logger.debug(applyPrefix(null,Lang.get(token, arguments)));
		}


	@Override
	public void warn(final String message)
		{
		if ((logger != null) && (logger.isWarnEnabled()))
			logger.warn(applyPrefix(null,message));
		}


	@Override
	public void warn(final Throwable throwable)
		{
		// The level check uses logger only, even when the stack trace goes to exceptionLogger.
		if ((logger != null) && (logger.isWarnEnabled()))
			logException(Level.WARN, throwable, exceptionLogger, logger);
		}


	@Override
	public void warn(final String message, final Object... arguments)
		{
		if ((logger != null) && (logger.isWarnEnabled()))
			logger.warn(applyPrefix(null,MessageFormat.format(message, arguments)));
		}


	@Override
	public void l7warn(final String token, final Object... arguments)
		{
		if ((logger != null) && (logger.isWarnEnabled()))
			logger.warn(applyPrefix(null,Lang.get(token, arguments)));
		}


	@Override
	public void l7warn(final Options options, final String token, final Object... arguments)
		{
		if ((logger != null) && (logger.isWarnEnabled()))
			logger.warn(applyPrefix(options,Lang.get(token, arguments)));
		}


	@Override
	public void info(final String message)
		{
		if ((logger != null) && (logger.isInfoEnabled()))
			logger.info(applyPrefix(null,message));
		}


	@Override
	public void info(final Throwable throwable)
		{
		if ((logger != null) && (logger.isInfoEnabled()))
			logException(Level.INFO, throwable, exceptionLogger, logger);
		}


	@Override
	public void info(final String message, final Object... arguments)
		{
		if ((logger != null) && (logger.isInfoEnabled()))
			logger.info(applyPrefix(null,MessageFormat.format(message, arguments)));
		}


	@Override
	public void l7info(final String token, final Object... arguments)
		{
		if ((logger != null) && (logger.isInfoEnabled()))
			logger.info(applyPrefix(null,Lang.get(token, arguments)));
		}


	@Override
	public void l7info(final Options options, final String token, final Object... arguments)
		{
		if ((logger != null) && (logger.isInfoEnabled()))
			logger.info(applyPrefix(options,Lang.get(token, arguments)));
		}


	@Override
	public void error(final String message)
		{
		if ((logger != null) && (logger.isErrorEnabled()))
			logger.error(applyPrefix(null,message));
		}


	@Override
	public void error(final Throwable throwable)
		{
		if ((logger != null) && (logger.isErrorEnabled()))
			logException(Level.ERROR, throwable, exceptionLogger, logger);
		}


	@Override
	public void error(final String message, final Object... arguments)
		{
		if ((logger != null) && (logger.isErrorEnabled()))
			logger.error(applyPrefix(null,MessageFormat.format(message, arguments)));
		}


	@Override
	public void l7error(final String token, final Object... arguments)
		{
		if ((logger != null) && (logger.isErrorEnabled()))
			logger.error(applyPrefix(null,Lang.get(token, arguments)));
		}


	@Override
	public void l7error(final Options options, final String token, final Object... arguments)
		{
		if ((logger != null) && (logger.isErrorEnabled()))
			logger.error(applyPrefix(options,Lang.get(token, arguments)));
		}


	@Override
	public Logger getLogger()
		{
		return logger;
		}


	@Override
	public Logger getExceptionLogger()
		{
		return exceptionLogger;
		}


	@Override
	public void setLogPrefix(final String prefix)
		{
		// Non-null prefixes are pushed as given, even when one equals the current top.
		if (prefix == null) throw new IllegalArgumentException("use resetLogPrefix instead of null");
		synchronized (defaultPrefix)
			{
			// The stack is created lazily on the first push in each thread.
			if (defaultPrefix.get() == null) defaultPrefix.set(new Stack<>());

			defaultPrefix.get().push(prefix);
			}
		}


	@Override
	public void setLogPrefix(final Options options)
		{
		if (options == null) throw new IllegalArgumentException("use resetLogPrefix instead of null");
		// Options without a prefix push the entry on top again, so the outer prefix still applies
		// and the paired resetLogPrefix leaves it in place.
		synchronized (defaultPrefix)
			{
			if (defaultPrefix.get() == null) defaultPrefix.set(new Stack<>());

			// When Options carries a prefix, renderPrefix gets a null thread prefix, so no
			// duplicate removal happens here. Without one, the current top is pushed again, and a
			// null top (nothing pushed yet) is pushed as null.
			final String newPrefix=options.hasPrefix() ? renderPrefix(options,null) : getLogPrefix();
			defaultPrefix.get().push(newPrefix);
			}
		}


	@Override
	public void replaceLogPrefix(final Options options)
		{
		// Does nothing when nothing has been pushed. The stack depth stays the same, so an earlier
		// setLogPrefix is still undone by one resetLogPrefix; Options without a prefix make the
		// new top an empty string.
		final Stack<String> prefixStorage=defaultPrefix.get();
		if (prefixStorage != null && !prefixStorage.isEmpty())
			{
			prefixStorage.pop();
			prefixStorage.push(renderPrefix(options,null));
			}
		}


	@Override
	public void resetLogPrefix()
		{
		// A pop on a missing or empty stack is ignored, so extra resets are harmless.
		final Stack<String> prefixStorage=defaultPrefix.get();
		if (prefixStorage != null && !prefixStorage.isEmpty())
			prefixStorage.pop();
		}


	@Override
	public String getLogPrefix()
		{
		final Stack<String> prefixStorage=defaultPrefix.get();
		return (prefixStorage != null && !prefixStorage.isEmpty()) ? prefixStorage.peek() : null;
		}


	@Override
	public OutputStream getOutputStream(final PlatformEventConstants.SEVERITY severity)
		{
		// Only these four severities map to a log4j Level; any other value throws
		// FeatureNotSupportedException.
		final Level loggerSeverity;
		switch (severity)
			{
			case DEBUG:
				loggerSeverity= Level.DEBUG;
				break;
			case INFO:
				loggerSeverity= Level.INFO;
				break;
			case WARNING:
				loggerSeverity= Level.WARN;
				break;
			case ERROR:
				loggerSeverity= Level.ERROR;
				break;
			default:
				throw new FeatureNotSupportedException();
			}
		return new LogOutputStream(logger,loggerSeverity);
		}

	/**
	 * can be raw or proxy class of the object, depends on implementation
	 * @param item item to resolve vid for
	 * @return vid
	 */
	protected abstract String resolveItemVid(Object item);

	/**
	 * Order matters: the Options prefix comes first, then the thread prefix goes in front of it,
	 * then user info. With thread prefix T, Options rendering A and message m, the result is "TA
	 * m"; with no Options it is "T m". If A is fully dropped as a duplicate, addPrefixToString
	 * yields " m" and the result is "T m".
	 */
	protected String applyPrefix(@N final Options options, String logStr)
		{
		final Stack<String> prefixStorage=defaultPrefix.get();
		final String thisThreadPrefix=(prefixStorage != null && !prefixStorage.isEmpty()) ? prefixStorage.peek() : null;

		if (options != null) logStr=addPrefixToString(options,logStr,thisThreadPrefix,true);
		if (thisThreadPrefix != null)
			if (options != null && options.hasPrefix())
				logStr=thisThreadPrefix+logStr;
			else
				logStr=thisThreadPrefix+" "+logStr;

		// The default returns an empty string, so nothing is prepended unless a subclass overrides
		// logGetUserInfo with non-blank text.
		final String logUserInfo=logGetUserInfo();
		logStr=!StringUtils.isBlank(logUserInfo) ? logUserInfo+" "+logStr : logStr;
		return logStr;
		}


	private String addPrefixToString(final Options options, final String sourceString,
	        @N final String threadPrefix, final boolean addSeparator)
		{
		if (options.hasPrefix()) {
		final String prefix=renderPrefix(options,threadPrefix);
		return addSeparator ? (prefix+" "+sourceString) : (prefix+sourceString);
		}
		else return sourceString;
		}


	/**
	 * Three cases are handled. A multi-element or Identifiable target array renders each non-null
	 * target with its own name and concatenates the parts without a separator. A single
	 * non-Identifiable target uses the name stored in Options. With no targets, the stored name
	 * and vid are used.
	 */
	private String renderPrefix(final Options options, @N final String threadPrefix)
		{
		if (!options.hasPrefix()) return "";
		String prefix="";
		if (options.getPrefixTarget() != null)
			{
			final Object[] prefixTarget=options.getPrefixTarget();
			// A multi-element array comes from the Options(Identifiable[]) constructor, and each
			// element is cast to Identifiable.
			if (prefixTarget.length > 1 || (prefixTarget[0] instanceof Identifiable))
				for (final Object target : prefixTarget)
					{
					if (target == null) continue;
					final String name=((Identifiable)target).getName();
					final String vid=resolveItemVid(target);
					prefix+=preventDuplicates(vid,name,threadPrefix);
					}
			else if (prefixTarget[0] != null)
				{
				final String name=options.getPrefixItemName();
				final String vid=resolveItemVid(prefixTarget[0]);
				prefix=preventDuplicates(vid,name,threadPrefix);
				}
			}
		else if (options.getPrefixItemName() != null)
			{
			final String name=options.getPrefixItemName();
			final String vid=options.getPrefixItemVid();
			prefix=preventDuplicates(vid,name,threadPrefix);
			}
		return prefix;
		}


	private String preventDuplicates(final String vid, final String name,
	        @N final String threadPrefix)
		{
		// A part the thread prefix already contains as text becomes empty, so nested prefixes
		// for the same item are not repeated.
		String prefix=LangPlatform.get("alerter.prefix.way",vid,renderNamePart(name));
		// The match is a plain substring test on the rendered text, so the part is dropped
		// wherever it appears inside the thread prefix.
		if (threadPrefix != null && threadPrefix.contains(prefix)) prefix="";
		return prefix;
		}


	private String renderNamePart(final String name)
		{
		return name;
		}


	/**
	 * Both branches write the stack trace as text through printStackTrace into a StringWriter.
	 */
	protected static void logException(final Level level, final Throwable throwable, final Logger exceptionLogger, final Logger defaultLogger)
		{
		final StringWriter out=new StringWriter();
		// Without an exception logger, the whole trace goes to defaultLogger as one message.
		// Otherwise defaultLogger gets only the short description and exceptionLogger gets the
		// trace.
		if (exceptionLogger == null)
			{
			throwable.printStackTrace(new PrintWriter(out));
			log(defaultLogger,level,out.toString());
			}
		else
			{
			final String shortDescription=Utils.getLogDescription(throwable);
			log(defaultLogger,level,shortDescription);
			throwable.printStackTrace(new PrintWriter(out));
			log(exceptionLogger,level,out.toString());
			}
		}


	/**
	 * Levels are compared by identity with the log4j constants, and any level not listed here,
	 * such as FATAL, throws FeatureNotSupportedException.
	 */
	protected static void log(final Logger targetLogger, final Level level, final String message)
		{
		if (Level.ERROR ==  level) targetLogger.error(message);
		else if (Level.WARN ==  level) targetLogger.warn(message);
		else if (Level.INFO ==  level) targetLogger.info(message);
		else if (Level.DEBUG ==  level) targetLogger.debug(message);
		else if (Level.TRACE ==  level) targetLogger.trace(message);
		else throw new FeatureNotSupportedException();
		}


	/**
	 * A hook for subclasses, whose non-blank result applyPrefix puts in front of every message.
	 */
	protected String logGetUserInfo()
		{
		return DEFAULT_USER_LOG_INFO;
		}
	}
