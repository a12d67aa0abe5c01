/*
 * Base for periodic metric collectors. Service registers a Poller with the agent's common
 * heartbeat, which calls ITimestampedRunnable_execute on each tick, and that call runs the
 * subclass's heartbeat. The constructor takes the feedback channel and a MetricWriter from the
 * agent before calling initialize, so the write, metric and log helpers already work inside
 * initialize.
 */
package com.ca.apm.agent.extension.zos.common;

import com.wily.introscope.agent.IAgent;
import com.wily.introscope.spec.metric.AgentMetric;
import com.wily.util.feedback.IModuleFeedbackChannel;
import com.wily.util.heartbeat.ITimestampedRunnable;

public abstract class Poller implements ITimestampedRunnable {

    private IAgent agent;
    private MetricWriter metricWriter;
    private IModuleFeedbackChannel feedback;

    public Poller(IAgent agent) {
        this.agent = agent;
        feedback = agent.IAgent_getModuleFeedback();
        metricWriter = new MetricWriter(agent);
        // initialize runs inside this constructor, before the subclass's own field initializers
        // and constructor body. An override therefore sees those fields at their defaults, and
        // anything it assigns to a field that has an initializer is overwritten afterwards.
        initialize();
    }

    protected void initialize() {
        // override if needed
    }

    /**
     * The tick timestamp is ignored; a subclass that needs the time must read it itself.
     */
    public void ITimestampedRunnable_execute(long now) {
        heartbeat();
    }

    protected abstract void heartbeat();

    protected void writeLong(String name, long value) {
        metricWriter.writeLong(name, value);
    }

    protected void writeLongDelta(String name, long value) {
        metricWriter.writeLongDelta(name, value);
    }

    protected void writeInt(String name, int value) {
        metricWriter.writeInt(name, value);
    }

    protected void writeIntDelta(String name, int value) {
        metricWriter.writeIntDelta(name, value);
    }

    protected void writeString(String name, String value) {
        metricWriter.writeString(name, value);
    }

    protected void writeAverageResponseTime(String name, long value) {
        metricWriter.writeAverageResponseTime(name, value);
    }

    protected void writeResponsesPerInterval(String name) {
        metricWriter.writeResponsesPerInterval(name);
    }

    protected void increment(String name) {
        metricWriter.increment(name);
    }

    protected void decrement(String name) {
        metricWriter.decrement(name);
    }

    /**
     * These return MetricWriter's AgentMetric for the name, for subclasses that need the metric
     * object itself rather than a write.
     */
    protected AgentMetric longMetric(String name) {
        return metricWriter.longMetric(name);
    }

    protected AgentMetric intMetric(String name) {
        return metricWriter.intMetric(name);
    }

    protected AgentMetric stringMetric(String name) {
        return metricWriter.stringMetric(name);
    }

    protected AgentMetric averageMetric(String name) {
        return metricWriter.averageMetric(name);
    }

    protected AgentMetric intervalMetric(String name) {
        return metricWriter.intervalMetric(name);
    }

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
