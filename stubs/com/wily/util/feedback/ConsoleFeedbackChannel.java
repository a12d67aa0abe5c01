/* Stand-in for the Introscope agent (see README): the agent log, written to standard output.
   It logs from the level the profile's log4j.logger.IntroscopeAgent names (INFO unless it says otherwise) up. */
package com.wily.util.feedback;

public final class ConsoleFeedbackChannel implements IModuleFeedbackChannel {

    private static final Module kAgentModule = new Module("IntroscopeAgent");

    private volatile SeverityLevel fLevel;

    public ConsoleFeedbackChannel(SeverityLevel level) {
        fLevel = level;
    }

    public void log(SeverityLevel level, Module module, String message, Throwable t) {
        if (isLogEnabled(level, module)) {
            System.out.println("[" + level + "] [" + module.getName() + "] " + message + (t == null ? "" : " (" + t + ")"));
        }
    }

    public void log(SeverityLevel level, Module module, String message) { log(level, module, message, null); }
    public void logImmediate(SeverityLevel level, Module module, String message) { log(level, module, message, null); }
    public void logImmediate(SeverityLevel level, Module module, String message, Throwable t) { log(level, module, message, t); }
    public boolean isLogEnabled(SeverityLevel level, Module module) { return level.compareTo(fLevel) >= 0; }
    public SeverityLevel getEffectiveLevel(Module module) { return fLevel; }
    public SeverityLevel getLevel(Module module) { return fLevel; }
    public void setLevel(SeverityLevel level, Module module) { fLevel = level; }
    public String getApplicationName() { return "Introscope Agent stand-in"; }
    public String getModuleName() { return kAgentModule.getName(); }

    public void trace(Module module, String message) { log(SeverityLevel.TRACE, module, message, null); }
    public void trace(Module module, String message, Throwable t) { log(SeverityLevel.TRACE, module, message, t); }
    public void verbose(Module module, String message) { log(SeverityLevel.VERBOSE, module, message, null); }
    public void verbose(Module module, String message, Throwable t) { log(SeverityLevel.VERBOSE, module, message, t); }
    public void verbose(String message) { log(SeverityLevel.VERBOSE, kAgentModule, message, null); }
    public void debug(Module module, String message) { log(SeverityLevel.DEBUG, module, message, null); }
    public void debug(Module module, String message, Throwable t) { log(SeverityLevel.DEBUG, module, message, t); }
    public void debug(String message) { log(SeverityLevel.DEBUG, kAgentModule, message, null); }
    public void debug(String message, Throwable t) { log(SeverityLevel.DEBUG, kAgentModule, message, t); }
    public void debug(Throwable t) { log(SeverityLevel.DEBUG, kAgentModule, String.valueOf(t.getMessage()), t); }
    public void info(Module module, String message) { log(SeverityLevel.INFO, module, message, null); }
    public void info(Module module, String message, Throwable t) { log(SeverityLevel.INFO, module, message, t); }
    public void info(String message) { log(SeverityLevel.INFO, kAgentModule, message, null); }
    public void warn(Module module, String message) { log(SeverityLevel.WARN, module, message, null); }
    public void warn(Module module, String message, Throwable t) { log(SeverityLevel.WARN, module, message, t); }
    public void warn(String message) { log(SeverityLevel.WARN, kAgentModule, message, null); }
    public void error(Module module, String message) { log(SeverityLevel.ERROR, module, message, null); }
    public void error(Module module, String message, Throwable t) { log(SeverityLevel.ERROR, module, message, t); }
    public void error(String message) { log(SeverityLevel.ERROR, kAgentModule, message, null); }
    public void error(String message, Throwable t) { log(SeverityLevel.ERROR, kAgentModule, message, t); }
    public void error(Throwable t) { log(SeverityLevel.ERROR, kAgentModule, String.valueOf(t.getMessage()), t); }

    public boolean isDebugEnabled() { return isLogEnabled(SeverityLevel.DEBUG, kAgentModule); }
    public boolean isDebugEnabled(Module module) { return isLogEnabled(SeverityLevel.DEBUG, module); }
    public boolean isErrorEnabled(Module module) { return isLogEnabled(SeverityLevel.ERROR, module); }
    public boolean isInfoEnabled(Module module) { return isLogEnabled(SeverityLevel.INFO, module); }
    public boolean isTraceEnabled(Module module) { return isLogEnabled(SeverityLevel.TRACE, module); }
    public boolean isVerboseEnabled(Module module) { return isLogEnabled(SeverityLevel.VERBOSE, module); }
    public boolean isWarningEnabled(Module module) { return isLogEnabled(SeverityLevel.WARN, module); }
}
