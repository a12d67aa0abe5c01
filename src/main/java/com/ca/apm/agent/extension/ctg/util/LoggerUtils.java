/*
 * Gives extension code one logging channel that forwards to the agent's module feedback channel. A
 * single ProtectedLogger is built when the class loads. It fetches the agent's channel once
 * through getAgentLogger and getAgent and keeps it, so if the agent is not available at that
 * moment, every later call is a no-op and every query returns null or false. Most message methods
 * prefix the current thread name, so thread main with message "started" logs "main -> started".
 * They use the "Mainframe" module when the caller gives none. Debug, info and warn calls check the
 * level first; the other message methods forward without a level check.
 */
package com.ca.apm.agent.extension.ctg.util;

import com.wily.introscope.agent.AgentNotAvailableException;
import com.wily.introscope.agent.AgentShim;
import com.wily.introscope.agent.IAgent;
import com.wily.util.feedback.IModuleFeedbackChannel;
import com.wily.util.feedback.Module;
import com.wily.util.feedback.SeverityLevel;

/**
 * Helper utility methods for the logging methods.
 *
 */
public class LoggerUtils
{

	/**
	 * Private so the class is used only through its static methods.
	 */
	private LoggerUtils()
	{
	}

	/**
	 * Null-safe wrapper around the agent's channel: every method checks channel before use, so it
	 * can be called even when no agent was found.
	 */
	static private class ProtectedLogger implements IModuleFeedbackChannel
	{

		/**
		 * Resolved once during construction, which runs inside the static initialization of
		 * LoggerUtils; a channel that becomes available later is not picked up.
		 */
		private final IModuleFeedbackChannel channel = getFeedbackChannel();

		/**
		 * Checks the module's debug level before building the prefixed string, so disabled debug
		 * logging costs only the level query.
		 */
		@Override
		public void debug(Module module, String message)
		{
			if (isDebugEnabled(module) && channel != null)
			{
				message = Thread.currentThread().getName() + SEPARATOR + message;
				channel.debug(module, message);
			}
		}

		@Override
		public void debug(Module module, String message, Throwable t)
		{
			if (isDebugEnabled(module) && channel != null)
			{
				message = Thread.currentThread().getName() + SEPARATOR + message;
				channel.debug(module, message, t);
			}
		}

		@Override
		public void debug(String message)
		{
			if (isDebugEnabled() && channel != null)
			{
				message = Thread.currentThread().getName() + SEPARATOR + message;
				channel.debug(getModule(), message);
			}
		}

		@Override
		public void debug(String message, Throwable t)
		{
			if (isDebugEnabled() && channel != null)
			{
				message = Thread.currentThread().getName() + SEPARATOR + message;
				channel.debug(getModule(), message, t);
			}
		}

		/**
		 * Unlike the message overloads, passes the exception's own message with no thread prefix;
		 * a Throwable without a message sends null as the text.
		 */
		@Override
		public void debug(Throwable t)
		{
			if (isDebugEnabled() && channel != null)
			{
				channel.debug(getModule(), t.getMessage(), t);
			}
		}

		/**
		 * Error output skips any level check here and goes straight to the channel whenever one
		 * exists.
		 */
		@Override
		public void error(Module module, String message)
		{
			if (channel != null)
			{
				message = Thread.currentThread().getName() + SEPARATOR + message;
				channel.error(module, message);
			}
		}

		@Override
		public void error(Module module, String message, Throwable t)
		{
			if (channel != null)
			{
				message = Thread.currentThread().getName() + SEPARATOR + message;
				channel.error(module, message, t);
			}
		}

		@Override
		public void error(String message)
		{
			if (channel != null)
			{
				message = Thread.currentThread().getName() + SEPARATOR + message;
				channel.error(getModule(), message);
			}
		}

		@Override
		public void error(String message, Throwable t)
		{
			if (channel != null)
			{
				message = Thread.currentThread().getName() + SEPARATOR + message;
				channel.error(getModule(), message, t);
			}
		}

		@Override
		public void error(Throwable t)
		{
			if (channel != null)
			{
				channel.error(getModule(), t.getMessage(), t);
			}
		}

		/**
		 * Returns null when no channel was found; the query methods below fall back in the same
		 * way, to null or false.
		 */
		@Override
		public String getApplicationName()
		{
			String applicationName = null;
			if (channel != null)
			{
				applicationName = channel.getApplicationName();
			}
			return applicationName;
		}

		@Override
		public SeverityLevel getEffectiveLevel(Module module)
		{
			SeverityLevel severityLevel = null;
			if (channel != null)
			{
				severityLevel = channel.getEffectiveLevel(module);
			}
			return severityLevel;
		}

		/**
		 * Synchronized on this logger instance; it only delegates to the static getAgentLogger.
		 */
		synchronized private IModuleFeedbackChannel getFeedbackChannel()
		{
			return LoggerUtils.getAgentLogger();
		}

		@Override
		public SeverityLevel getLevel(Module module)
		{
			SeverityLevel severityLevel = null;
			if (channel != null)
			{
				severityLevel = channel.getLevel(module);
			}
			return severityLevel;
		}

		@Override
		public String getModuleName()
		{
			String moduleName = null;
			if (channel != null)
			{
				moduleName = channel.getModuleName();
			}
			return moduleName;
		}

		@Override
		public void info(Module module, String message)
		{
			if (isInfoEnabled(module) && channel != null)
			{
				message = Thread.currentThread().getName() + SEPARATOR + message;
				channel.info(module, message);
			}
		}

		@Override
		public void info(Module module, String message, Throwable t)
		{
			if (isInfoEnabled(module) && channel != null)
			{
				message = Thread.currentThread().getName() + SEPARATOR + message;
				channel.info(module, message, t);
			}
		}

		/**
		 * Uses the default "Mainframe" module for both the level check and the message.
		 */
		@Override
		public void info(String message)
		{
			if (isInfoEnabled(getModule()) && channel != null)
			{
				message = Thread.currentThread().getName() + SEPARATOR + message;
				channel.info(getModule(), message);
			}
		}

		public void info(String message, Throwable t)
		{
			if (isInfoEnabled(getModule()) && channel != null)
			{
				message = Thread.currentThread().getName() + SEPARATOR + message;
				channel.info(getModule(), message, t);
			}
		}

		/**
		 * Answers for the default module only; overloads taking a Module ask about that module
		 * instead.
		 */
		@Override
		public boolean isDebugEnabled()
		{
			boolean isDebug = false;
			if (channel != null)
			{
				isDebug = channel.isDebugEnabled(getModule());
			}
			return isDebug;
		}

		@Override
		public boolean isDebugEnabled(Module module)
		{
			boolean isDebug = false;
			if (channel != null)
			{
				isDebug = channel.isDebugEnabled(module);
			}
			return isDebug;
		}

		@Override
		public boolean isErrorEnabled(Module module)
		{
			boolean isError = false;
			if (channel != null)
			{
				isError = channel.isErrorEnabled(module);
			}
			return isError;
		}

		@Override
		public boolean isInfoEnabled(Module module)
		{
			boolean isInfo = false;
			if (channel != null)
			{
				isInfo = channel.isInfoEnabled(module);
			}
			return isInfo;
		}

		@Override
		public boolean isLogEnabled(SeverityLevel severityLevel, Module module)
		{
			boolean isLog = false;
			if (channel != null)
			{
				isLog = channel.isLogEnabled(severityLevel, module);
			}
			return isLog;
		}

		/**
		 * Not part of the overridden set; reports the trace level for the default module.
		 */
		public boolean isTraceEnabled()
		{
			boolean isTrace = false;
			if (channel != null)
			{
				isTrace = channel.isTraceEnabled(getModule());
			}
			return isTrace;
		}

		@Override
		public boolean isTraceEnabled(Module module)
		{
			boolean isTrace = false;
			if (channel != null)
			{
				isTrace = channel.isTraceEnabled(module);
			}
			return isTrace;
		}

		public boolean isVerboseEnabled()
		{
			boolean isVerbose = false;
			if (channel != null)
			{
				isVerbose = channel.isVerboseEnabled(getModule());
			}
			return isVerbose;
		}

		@Override
		public boolean isVerboseEnabled(Module module)
		{
			boolean isVerbose = false;
			if (channel != null)
			{
				isVerbose = channel.isVerboseEnabled(module);
			}
			return isVerbose;
		}

		@Override
		public boolean isWarningEnabled(Module module)
		{
			boolean isWarn = false;
			if (channel != null)
			{
				isWarn = channel.isWarningEnabled(module);
			}
			return isWarn;
		}

		/**
		 * Forwards at the given severity without checking here whether that severity is enabled.
		 */
		@Override
		public void log(SeverityLevel severityLevel, Module module, String message)
		{
			if (channel != null)
			{
				message = Thread.currentThread().getName() + SEPARATOR + message;
				channel.log(severityLevel, module, message);
			}
		}

		@Override
		public void log(SeverityLevel severityLevel, Module module, String message, Throwable t)
		{
			if (channel != null)
			{
				message = Thread.currentThread().getName() + SEPARATOR + message;
				channel.log(severityLevel, module, message, t);
			}
		}

		public void log(SeverityLevel severityLevel, String message)
		{
			if (channel != null)
			{
				message = Thread.currentThread().getName() + SEPARATOR + message;
				channel.log(severityLevel, getModule(), message);
			}
		}

		public void log(SeverityLevel severityLevel, String message, Throwable t)
		{
			if (channel != null)
			{
				message = Thread.currentThread().getName() + SEPARATOR + message;
				channel.log(severityLevel, getModule(), message, t);
			}
		}

		/**
		 * Same prefixing and null check as log, passed to the channel's immediate variant.
		 */
		@Override
		public void logImmediate(SeverityLevel severityLevel, Module module, String message)
		{
			if (channel != null)
			{
				message = Thread.currentThread().getName() + SEPARATOR + message;
				channel.logImmediate(severityLevel, module, message);
			}
		}

		@Override
		public void logImmediate(SeverityLevel severityLevel, Module module, String message, Throwable t)
		{
			if (channel != null)
			{
				message = Thread.currentThread().getName() + SEPARATOR + message;
				channel.logImmediate(severityLevel, module, message, t);
			}
		}

		/**
		 * Passes the level change to the agent's channel; with no channel the change is silently
		 * ignored.
		 */
		@Override
		public void setLevel(SeverityLevel severityLevel, Module module)
		{
			if (channel != null)
			{
				channel.setLevel(severityLevel, module);
			}
		}

		@Override
		public void trace(Module module, String message)
		{
			if (channel != null)
			{
				message = Thread.currentThread().getName() + SEPARATOR + message;
				channel.trace(module, message);
			}
		}

		@Override
		public void trace(Module module, String message, Throwable t)
		{
			if (channel != null)
			{
				message = Thread.currentThread().getName() + SEPARATOR + message;
				channel.trace(module, message, t);
			}
		}

		public void trace(String message)
		{
			if (channel != null)
			{
				message = Thread.currentThread().getName() + SEPARATOR + message;
				channel.trace(getModule(), message);
			}
		}

		@Override
		public void verbose(Module module, String message)
		{
			if (channel != null)
			{
				message = Thread.currentThread().getName() + SEPARATOR + message;
				channel.verbose(module, message);
			}
		}

		@Override
		public void verbose(Module module, String message, Throwable t)
		{
			if (channel != null)
			{
				message = Thread.currentThread().getName() + SEPARATOR + message;
				channel.verbose(module, message, t);
			}
		}

		@Override
		public void verbose(String message)
		{
			if (channel != null)
			{
				message = Thread.currentThread().getName() + SEPARATOR + message;
				channel.verbose(getModule(), message);
			}
		}

		public void verbose(String message, Throwable t)
		{
			if (channel != null)
			{
				message = Thread.currentThread().getName() + SEPARATOR + message;
				channel.verbose(getModule(), message, t);
			}
		}

		/**
		 * Like the other Throwable-only overloads, sends the exception's message without the
		 * thread prefix.
		 */
		public void verbose(Throwable t)
		{
			if (channel != null)
			{
				channel.verbose(getModule(), t.getMessage(), t);
			}
		}

		/**
		 * Warnings are checked against the module's warning level before the thread prefix is
		 * added.
		 */
		@Override
		public void warn(Module module, String message)
		{
			if (isWarningEnabled(module) && channel != null)
			{
				message = Thread.currentThread().getName() + SEPARATOR + message;
				channel.warn(module, message);
			}
		}

		@Override
		public void warn(Module module, String message, Throwable t)
		{
			if (isWarningEnabled(module) && channel != null)
			{
				message = Thread.currentThread().getName() + SEPARATOR + message;
				channel.warn(module, message, t);
			}
		}

		@Override
		public void warn(String message)
		{
			if (isWarningEnabled(getModule()) && channel != null)
			{
				message = Thread.currentThread().getName() + SEPARATOR + message;
				channel.warn(getModule(), message);
			}
		}

		public void warn(String message, Throwable t)
		{
			if (isWarningEnabled(getModule()) && channel != null)
			{
				message = Thread.currentThread().getName() + SEPARATOR + message;
				channel.warn(getModule(), message, t);
			}
		}
	}

	/**
	 * Placed between the thread name and the message text by every prefixing method.
	 */
	private static final String SEPARATOR = " -> ";

	/**
	 * Built during class initialization; while its constructor runs this field is still null,
	 * which getAgent checks for.
	 */
	private static ProtectedLogger sLogger = new ProtectedLogger();

	/**
	 * Returns the agent from AgentShim, or null when the agent is not yet available.
	 */
	public static IAgent getAgent()
	{
		IAgent iAgent = null;
		try
		{
			iAgent = AgentShim.getAgent();
		}
		catch (AgentNotAvailableException e)
		{
			// sLogger is still null while it is being built
			if (sLogger != null)
			{
				// Logs the failure at debug level through the wrapper, which drops it when debug
				// is off or no channel exists.
				getLogger().debug(e.getMessage(), e);
			}
		}
		return iAgent;
	}

	/**
	 * Returns the agent's module feedback channel, or null when getAgent returns null.
	 */
	public static IModuleFeedbackChannel getAgentLogger()
	{
		IModuleFeedbackChannel channel = null;
		IAgent agent = getAgent();
		if (agent != null)
		{
			channel = agent.IAgent_getModuleFeedback();
		}
		return channel;
	}

	/**
	 * Creates a new Module object on every call; "Mainframe" is the module used by the overloads
	 * that take none.
	 */
	private static Module getModule()
	{
		return new Module("Mainframe");
	}

	/**
	 * Returns the single shared wrapper, which is non-null once class initialization has finished.
	 */
	public static IModuleFeedbackChannel getLogger()
	{
		return sLogger;
	}
}
