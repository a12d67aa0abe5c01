/* Stand-in for the Introscope agent (see README): log severities, lowest first. */
package com.wily.util.feedback;

public enum SeverityLevel {
    TRACE, VERBOSE, DEBUG, INFO, WARN, ERROR
}
