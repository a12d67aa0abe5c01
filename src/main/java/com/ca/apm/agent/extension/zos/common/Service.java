/*
 * Starts a module when the agent calls doStartService: unless isEnabled returns false, it
 * registers the subclass's Poller with the agent's common heartbeat at
 * getHeartbeatIntervalInMillis and logs the start.
 */
package com.ca.apm.agent.extension.zos.common;

import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.service.ASimpleService;
import com.wily.util.feedback.IModuleFeedbackChannel;

import java.util.Map;

public abstract class Service extends ASimpleService {

    private IAgent agent;
    private IModuleFeedbackChannel feedback;

    public Service(String name) {
        super(name);
    }

    protected void doStartService(IAgent agent, Map parameters) {
        // Agent and feedback are set before the enabled check so that logWarn, getAgent and the
        // overridable hooks work. The log helpers throw NullPointerException if used before this
        // point.
        this.agent = agent;
        feedback = agent.IAgent_getModuleFeedback();
        if (!isEnabled()) {
            logWarn(getName() + " is disabled.");
            return;
        }

        agent.IAgent_getCommonHeartbeat().addBehavior(
                getPoller(), getName(), true, getHeartbeatIntervalInMillis(), false);
        logInfo(getName() + " has been started.");
    }

    protected boolean isEnabled() {
        return true;
    }

    protected IAgent getAgent() {
        return agent;
    }

    protected long getHeartbeatIntervalInMillis() {
        // Default tick is five seconds; override to change how often the poller's heartbeat runs.
        return 5000;
    }

    protected abstract Poller getPoller();

    protected void logInfo(String message) {
        feedback.info(message);
    }

    protected void logWarn(String message) {
        feedback.warn(message);
    }

    protected void logError(String message) {
        feedback.error(message);
    }

    protected void logDebug(String message) {
        feedback.debug(message);
    }

}
