/* Stand-in for the Introscope agent (see README): an accumulator of long data points. */
package com.wily.introscope.agent.stat;

import com.wily.introscope.stat.blame.BlameStackSnapshot;

public interface ILongAggregatingDataAccumulator extends IDataAccumulator {
    void ILongAggregatingDataAccumulator_recordDataPoint(long value);

    void ILongAggregatingDataAccumulator_recordDataPoint(long value, BlameStackSnapshot snapshot);
}
