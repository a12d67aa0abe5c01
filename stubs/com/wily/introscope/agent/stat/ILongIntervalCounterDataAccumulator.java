/* Stand-in for the Introscope agent (see README): a count of incidents in the interval. */
package com.wily.introscope.agent.stat;

import com.wily.introscope.stat.blame.BlameStackSnapshot;

public interface ILongIntervalCounterDataAccumulator extends ILongAggregatingDataAccumulator {
    void ILongIntervalCounterDataAccumulator_addSingleIncident();

    void ILongIntervalCounterDataAccumulator_addSingleIncident(BlameStackSnapshot snapshot);

    void ILongIntervalCounterDataAccumulator_addBatchIncidents(long count);
}
