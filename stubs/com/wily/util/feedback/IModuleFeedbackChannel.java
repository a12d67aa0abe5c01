/* Stand-in for the Introscope agent (see README): the agent log. */
package com.wily.util.feedback;

public interface IModuleFeedbackChannel {
    void debug(Module module, String message);
    void debug(Module module, String message, Throwable t);
    void debug(String message);
    void debug(String message, Throwable t);
    void debug(Throwable t);
    void error(Module module, String message);
    void error(Module module, String message, Throwable t);
    void error(String message);
    void error(String message, Throwable t);
    void error(Throwable t);
    String getApplicationName();
    SeverityLevel getEffectiveLevel(Module module);
    SeverityLevel getLevel(Module module);
    String getModuleName();
    void info(Module module, String message);
    void info(Module module, String message, Throwable t);
    void info(String message);
    boolean isDebugEnabled();
    boolean isDebugEnabled(Module module);
    boolean isErrorEnabled(Module module);
    boolean isInfoEnabled(Module module);
    boolean isLogEnabled(SeverityLevel level, Module module);
    boolean isTraceEnabled(Module module);
    boolean isVerboseEnabled(Module module);
    boolean isWarningEnabled(Module module);
    void log(SeverityLevel level, Module module, String message);
    void log(SeverityLevel level, Module module, String message, Throwable t);
    void logImmediate(SeverityLevel level, Module module, String message);
    void logImmediate(SeverityLevel level, Module module, String message, Throwable t);
    void setLevel(SeverityLevel level, Module module);
    void trace(Module module, String message);
    void trace(Module module, String message, Throwable t);
    void verbose(Module module, String message);
    void verbose(Module module, String message, Throwable t);
    void verbose(String message);
    void warn(Module module, String message);
    void warn(Module module, String message, Throwable t);
    void warn(String message);
}
