/*
 * Base for per-invocation probe handlers. Tracer builds a fresh instance of each listener class
 * for every traced call through getInstance, then calls start on method entry and finish on exit
 * with the same InvocationData. initialize fills an InvocationContext, a MetricWriter and the
 * feedback channel. start records the wall-clock start time and runs handleMethodEntry. Only after
 * a successful start does finish store the elapsed time and run handleMethodExit. Subclasses
 * filter with isInterested and the name predicates, then report through the write, increment and
 * log helpers, which forward to MetricWriter and the feedback channel.
 */
package com.ca.apm.agent.extension.zos.common;

import com.wily.introscope.agent.trace.InvocationData;
import com.wily.util.feedback.IModuleFeedbackChannel;

public abstract class Listener {

    private InvocationContext context;
    private MetricWriter metricWriter;
    private IModuleFeedbackChannel feedback;
    private long elapsedTime;
    private boolean initializationDone;
    private boolean startWasSuccessful;

    /**
     * Class.newInstance needs an accessible no-argument constructor. Any failure reaches the
     * caller, including the ClassCastException for a class that is not a Listener; Tracer prints
     * it and skips that class.
     */
    public static Listener getInstance(Class listenerClass, Tracer tracer, InvocationData data) throws Exception {
        Listener listener = (Listener) listenerClass.newInstance();
        listener.initialize(tracer, data);
        return listener;
    }

    /**
     * Must run before isInterested and start, since the context, writer and feedback set here are
     * what the getters, writers and loggers read.
     */
    private void initialize(Tracer tracer, InvocationData data) {
        this.feedback = tracer.getFeedback();
        this.context = new InvocationContext(tracer, data);
        this.metricWriter = new MetricWriter(tracer);
        this.initializationDone = true;
    }

    /**
     * Tracer calls this right after initialization; returning false drops this instance, so it
     * gets neither start nor finish. The default keeps every listener.
     */
    protected boolean isInterested() {
        return true;
    }

    public void start(InvocationData data) {
        // Reset first so that a skipped or failed start is never taken for success by finish.
        startWasSuccessful = false;
        // An instance not built through getInstance has no context or writer, so it does nothing.
        if (!initializationDone) return;

        try {
            setMethodEntryData(data);
            handleMethodEntry(data);
            startWasSuccessful = true;
        } catch (NullPointerException e) {
            // this invocation is skipped; finish() will do nothing for it
        }
    }

    private void setMethodEntryData(InvocationData data) {
        data.storeWallClockStartTime();
    }

    protected void handleMethodEntry(InvocationData data) {
        // override if needed
    }

    public void finish(InvocationData data) {
        if (!startWasSuccessful) return;
        // Elapsed time is stored before handleMethodExit so that getElapsedTime and
        // writeAverageResponseTime see this call's value.
        setMethodExitData(data);
        handleMethodExit(data);
    }

    private void setMethodExitData(InvocationData data) {
        // Relies on the start time stored by setMethodEntryData on the same InvocationData.
        this.elapsedTime = data.getWallClockElapsedTimeAsInt();
    }

    protected abstract void handleMethodExit(InvocationData data);

    /**
     * These getters forward to the InvocationContext built at initialization; on an uninitialized
     * instance they throw NullPointerException.
     */
    protected String getClassName() {
        return context.getClassName();
    }

    protected String getMethodName() {
        return context.getMethodName();
    }

    protected String getMethodSignature() {
        return context.getMethodSignature();
    }

    protected String getObjectId() {
        return context.getObjectId();
    }

    protected String getPbdMetricName() {
        return context.getPbdMetricName();
    }

    protected String getSimpleClassName() {
        return context.getSimpleClassName();
    }

    protected boolean classNameIs(String string) {
        return is(getClassName(), string);
    }

    protected boolean methodNameIs(String string) {
        return is(getMethodName(), string);
    }

    protected boolean methodSignatureIs(String string) {
        return is(getMethodSignature(), string);
    }

    protected boolean objectIdIs(String string) {
        return is(getObjectId(), string);
    }

    protected boolean pbdMetricNameIs(String string) {
        return is(getPbdMetricName(), string);
    }

    protected boolean simpleClassNameIs(String string) {
        return is(getSimpleClassName(), string);
    }

    protected boolean classNameContains(String string) {
        return contains(getClassName(), string);
    }

    protected boolean methodNameContains(String string) {
        return contains(getMethodName(), string);
    }

    protected boolean methodSignatureContains(String string) {
        return contains(getMethodSignature(), string);
    }

    protected boolean objectIdContains(String string) {
        return contains(getObjectId(), string);
    }

    protected boolean pbdMetricNameContains(String string) {
        return contains(getPbdMetricName(), string);
    }

    protected boolean simpleClassNameContains(String string) {
        return contains(getSimpleClassName(), string);
    }

    protected boolean classNameStartsWith(String string) {
        return startsWith(getClassName(), string);
    }

    protected boolean methodNameStartsWith(String string) {
        return startsWith(getMethodName(), string);
    }

    protected boolean methodSignatureStartsWith(String string) {
        return startsWith(getMethodSignature(), string);
    }

    protected boolean objectIdStartsWith(String string) {
        return startsWith(getObjectId(), string);
    }

    protected boolean pbdMetricNameStartsWith(String string) {
        return startsWith(getPbdMetricName(), string);
    }

    protected boolean simpleClassNameStartsWith(String string) {
        return startsWith(getSimpleClassName(), string);
    }

    /**
     * All three matchers return false when the context value is null, for example className for an
     * invocation without an object, instead of throwing.
     */
    private boolean is(String string, String token) {
        if (string != null && string.equals(token)) {
            return true;
        }
        return false;
    }

    private boolean contains(String string, String token) {
        if (string != null && string.contains(token)) {
            return true;
        }
        return false;
    }

    private boolean startsWith(String string, String token) {
        if (string != null && string.startsWith(token)) {
            return true;
        }
        return false;
    }

    /**
     * Stays zero until finish has run, so it only means something inside handleMethodExit.
     */
    protected long getElapsedTime() {
        return elapsedTime;
    }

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

    /**
     * Reports this invocation's elapsed time, so it belongs in handleMethodExit.
     */
    protected void writeAverageResponseTime(String name) {
        metricWriter.writeAverageResponseTime(name, getElapsedTime());
    }

    protected void writeResponsesPerInterval(String name) {
        metricWriter.writeResponsesPerInterval(name);
    }

    protected void increment(String name) {
        metricWriter.increment(name);
    }

    protected void incrementInt(String name) {
        metricWriter.incrementInt(name);
    }

    protected void decrement(String name) {
        metricWriter.decrement(name);
    }

    protected void decrementInt(String name) {
        metricWriter.decrementInt(name);
    }

    /**
     * Writes to the tracer's module feedback channel, captured at initialization.
     */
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
