/* Stand-in for the Introscope agent (see README): hands out one accumulator per metric name and keeps them all. */
package com.wily.introscope.agent.stat;

import java.util.Map;
import java.util.TreeMap;

public class DataAccumulatorFactory {

    private final Map<String, DataAccumulator> fAccumulators = new TreeMap<String, DataAccumulator>();

    /** Every metric created so far, by name. */
    public synchronized Map<String, DataAccumulator> getAccumulators() {
        return new TreeMap<String, DataAccumulator>(fAccumulators);
    }

    /** The metric of that name, or null if nothing reported it yet. */
    public synchronized DataAccumulator lookup(String name) {
        return fAccumulators.get(name);
    }

    private synchronized DataAccumulator get(String name, DataAccumulator.Kind kind) {
        DataAccumulator accumulator = fAccumulators.get(name);
        if (accumulator == null) {
            accumulator = new DataAccumulator(name, kind);
            fAccumulators.put(name, accumulator);
        }
        return accumulator;
    }

    public IIntegerFluctuatingCounterDataAccumulator safeGetIntegerFluctuatingCounterDataAccumulator(String name) {
        return get(name, DataAccumulator.Kind.COUNTER);
    }

    public ILongFluctuatingCounterDataAccumulator safeGetLongFluctuatingCounterDataAccumulator(String name) {
        return get(name, DataAccumulator.Kind.COUNTER);
    }

    public IIntegerAverageDataAccumulator safeGetIntegerAverageDataAccumulator(String name) {
        return get(name, DataAccumulator.Kind.AVERAGE);
    }

    public ILongAverageDataAccumulator safeGetLongAverageDataAccumulator(String name) {
        return get(name, DataAccumulator.Kind.AVERAGE);
    }

    public ILongIntervalCounterDataAccumulator safeGetLongIntervalCounterDataAccumulator(String name) {
        return get(name, DataAccumulator.Kind.INTERVAL);
    }

    public IStringEveryEventDataAccumulator safeGetStringEveryEventDataAccumulator(String name) {
        return get(name, DataAccumulator.Kind.STRING);
    }

    /** Unlike the safe getters, refuses a name without its metric part ("resource:metric"). */
    public ILongIntervalCounterDataAccumulator getLongIntervalCounterDataAccumulator(String name) {
        if (name == null || name.indexOf(':') < 0) {
            throw new IllegalArgumentException("not a metric name: " + name);
        }
        return get(name, DataAccumulator.Kind.INTERVAL);
    }
}
