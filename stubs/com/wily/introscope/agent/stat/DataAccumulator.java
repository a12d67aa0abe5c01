/* Stand-in for the Introscope agent (see README): one metric's accumulator, holding the values reported to it.
   Interval counters count since the agent started: the stand-in has no Enterprise Manager harvesting intervals. */
package com.wily.introscope.agent.stat;

import com.wily.introscope.spec.metric.AgentMetric;
import com.wily.introscope.stat.blame.BlameStackSnapshot;

public final class DataAccumulator implements IIntegerAverageDataAccumulator, ILongAverageDataAccumulator,
        IIntegerFluctuatingCounterDataAccumulator, ILongFluctuatingCounterDataAccumulator,
        ILongIntervalCounterDataAccumulator, IStringEveryEventDataAccumulator {

    enum Kind { COUNTER, AVERAGE, INTERVAL, STRING }

    private final AgentMetric fMetric;
    private final Kind fKind;
    private long fValue;
    private long fCount;
    private String fString;
    private long fReports;

    DataAccumulator(String name, Kind kind) {
        fMetric = new AgentMetric(name);
        fKind = kind;
    }

    /** The metric's value: the counter, the average of the data points, or the incidents counted. */
    public synchronized long getValue() {
        return fKind == Kind.AVERAGE ? (fCount == 0 ? 0 : fValue / fCount) : fValue;
    }

    /** How often a value was reported, including reports that left it as it was. */
    public synchronized long getReportCount() {
        return fReports;
    }

    /** Records a data point as the metric's kind takes one: averaged, or added. */
    public synchronized void record(long value) {
        fReports++;
        fValue += value;
        fCount++;
    }

    private synchronized void set(long value) {
        fReports++;
        fValue = value;
    }

    public synchronized String toString() {
        switch (fKind) {
        case AVERAGE: return getValue() + " (average of " + fCount + ")";
        case STRING: return String.valueOf(fString);
        default: return String.valueOf(fValue);
        }
    }

    public AgentMetric IDataAccumulator_getMetric() { return fMetric; }
    public boolean IDataAccumulator_isShutOff() { return false; }

    public void IIntegerCounterDataAccumulator_setValue(int value) { set(value); }
    public void ILongCounterDataAccumulator_setValue(long value) { set(value); }
    public void IIntegerFluctuatingCounterDataAccumulator_add(int delta) { record(delta); }
    public void IIntegerFluctuatingCounterDataAccumulator_increment() { record(1); }
    public void IIntegerFluctuatingCounterDataAccumulator_increment(BlameStackSnapshot snapshot) { record(1); }
    public void IIntegerFluctuatingCounterDataAccumulator_decrement() { record(-1); }
    public int IIntegerFluctuatingCounterDataAccumulator_getIntValue() { return (int) getValue(); }
    public void ILongFluctuatingCounterDataAccumulator_add(long delta) { record(delta); }

    public void IIntegerAggregatingDataAccumulator_recordDataPoint(int value) { record(value); }
    public void IIntegerAggregatingDataAccumulator_recordDataPoint(int value, BlameStackSnapshot snapshot) { record(value); }
    public void ILongAggregatingDataAccumulator_recordDataPoint(long value) { record(value); }
    public void ILongAggregatingDataAccumulator_recordDataPoint(long value, BlameStackSnapshot snapshot) { record(value); }

    public void ILongIntervalCounterDataAccumulator_addSingleIncident() { record(1); }
    public void ILongIntervalCounterDataAccumulator_addSingleIncident(BlameStackSnapshot snapshot) { record(1); }
    public void ILongIntervalCounterDataAccumulator_addBatchIncidents(long count) { record(count); }

    public synchronized void IStringEveryEventDataAccumulator_addString(String value) {
        fReports++;
        fString = value;
    }
}
