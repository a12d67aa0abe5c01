/*
 * Records agent metrics by name: each write method fetches an accumulator from a
 * DataAccumulatorFactory, checks that it is not shut off, then sets, adds or records the value.
 * The factory, supplied through one of three constructors, is the only state, and accumulators are
 * looked up again on every call rather than kept here. Absolute and delta writes of the same width
 * share one fluctuating-counter accumulator per name. The metric getters return the AgentMetric
 * behind a name without the shut-off check.
 */
package com.ca.apm.agent.extension.zos.common;

import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.stat.DataAccumulatorFactory;
import com.wily.introscope.agent.stat.IDataAccumulator;
import com.wily.introscope.agent.stat.IIntegerCounterDataAccumulator;
import com.wily.introscope.agent.stat.IIntegerFluctuatingCounterDataAccumulator;
import com.wily.introscope.agent.stat.ILongAverageDataAccumulator;
import com.wily.introscope.agent.stat.ILongCounterDataAccumulator;
import com.wily.introscope.agent.stat.ILongFluctuatingCounterDataAccumulator;
import com.wily.introscope.agent.stat.ILongIntervalCounterDataAccumulator;
import com.wily.introscope.agent.stat.IStringEveryEventDataAccumulator;
import com.wily.introscope.spec.metric.AgentMetric;

public final class MetricWriter {

    /**
     * Set once by a constructor and never reassigned; every accumulator lookup goes through it.
     */
    private DataAccumulatorFactory factory;

    public MetricWriter(Tracer tracer) {
        this.factory = tracer.getFactory();
    }

    public MetricWriter(IAgent agent) {
        this.factory = agent.IAgent_getDataAccumulatorFactory();
    }

    public MetricWriter(DataAccumulatorFactory factory) {
        this.factory = factory;
    }

    /**
     * Replaces the counter's value instead of adding to it, yet uses the same fluctuating
     * accumulator as writeLongDelta, incrementLong and decrementLong, so all of them act on one
     * counter for a given name.
     */
    public void writeLong(String name, long value) {
        ILongCounterDataAccumulator accumulator = longAccumulator(name);
        if (isOn(accumulator)) accumulator.ILongCounterDataAccumulator_setValue(value);
    }

    public void writeInt(String name, int value) {
        IIntegerCounterDataAccumulator accumulator = intAccumulator(name);
        if (isOn(accumulator)) accumulator.IIntegerCounterDataAccumulator_setValue(value);
    }

    /**
     * Adds to the current count; a negative value subtracts, which is how decrementLong lowers it
     * by one.
     */
    public void writeLongDelta(String name, long value) {
        ILongFluctuatingCounterDataAccumulator accumulator = longAccumulator(name);
        if (isOn(accumulator)) accumulator.ILongFluctuatingCounterDataAccumulator_add(value);
    }

    public void writeIntDelta(String name, int value) {
        IIntegerFluctuatingCounterDataAccumulator accumulator = intAccumulator(name);
        if (isOn(accumulator)) accumulator.IIntegerFluctuatingCounterDataAccumulator_add(value);
    }

    public void writeString(String name, String value) {
        IStringEveryEventDataAccumulator accumulator = stringAccumulator(name);
        if (isOn(accumulator)) accumulator.IStringEveryEventDataAccumulator_addString(value);
    }

    /**
     * Each call adds one data point to the accumulator, which aggregates the points into an
     * average.
     */
    public void writeAverageResponseTime(String name, long value) {
        ILongAverageDataAccumulator accumulator = averageAccumulator(name);
        if (isOn(accumulator)) accumulator.ILongAggregatingDataAccumulator_recordDataPoint(value);
    }

    /**
     * Takes no value; each call counts a single incident in the interval counter.
     */
    public void writeResponsesPerInterval(String name) {
        ILongIntervalCounterDataAccumulator accumulator = intervalAccumulator(name);
        if (isOn(accumulator)) accumulator.ILongIntervalCounterDataAccumulator_addSingleIncident();
    }

    /**
     * Unsized increment and decrement go to the long counter, so increment("x") and decrement("x")
     * net zero on the same accumulator as incrementLong("x").
     */
    public void increment(String name) {
        incrementLong(name);
    }

    public void incrementLong(String name) {
        writeLongDelta(name, 1);
    }

    public void incrementInt(String name) {
        writeIntDelta(name, 1);
    }

    public void decrement(String name) {
        decrementLong(name);
    }

    public void decrementLong(String name) {
        writeLongDelta(name, -1);
    }

    public void decrementInt(String name) {
        writeIntDelta(name, -1);
    }

    /**
     * Unlike the write methods, this does not check whether the accumulator is shut off.
     */
    public AgentMetric longMetric(String name) {
        return longAccumulator(name).IDataAccumulator_getMetric();
    }

    public AgentMetric intMetric(String name) {
        return intAccumulator(name).IDataAccumulator_getMetric();
    }

    public AgentMetric stringMetric(String name) {
        return stringAccumulator(name).IDataAccumulator_getMetric();
    }

    public AgentMetric averageMetric(String name) {
        return averageAccumulator(name).IDataAccumulator_getMetric();
    }

    public AgentMetric intervalMetric(String name) {
        return intervalAccumulator(name).IDataAccumulator_getMetric();
    }

    private IIntegerFluctuatingCounterDataAccumulator intAccumulator(String name) {
        return factory.safeGetIntegerFluctuatingCounterDataAccumulator(name);
    }

    private ILongFluctuatingCounterDataAccumulator longAccumulator(String name) {
        return factory.safeGetLongFluctuatingCounterDataAccumulator(name);
    }

    private IStringEveryEventDataAccumulator stringAccumulator(String name) {
        return factory.safeGetStringEveryEventDataAccumulator(name);
    }

    private ILongAverageDataAccumulator averageAccumulator(String name) {
        return factory.safeGetLongAverageDataAccumulator(name);
    }

    private ILongIntervalCounterDataAccumulator intervalAccumulator(String name) {
        return factory.safeGetLongIntervalCounterDataAccumulator(name);
    }

    /**
     * A shut-off accumulator makes every write method return without effect and without reporting
     * it.
     */
    private boolean isOn(IDataAccumulator accumulator) {
        return !accumulator.IDataAccumulator_isShutOff();
    }

}
