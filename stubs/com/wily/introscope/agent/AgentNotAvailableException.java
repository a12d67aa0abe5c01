/* Stand-in for the Introscope agent (see README): no agent runs. */
package com.wily.introscope.agent;

public class AgentNotAvailableException extends Exception {
    public AgentNotAvailableException(String message) {
        super(message);
    }
}
