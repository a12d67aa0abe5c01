/* Stand-in for the Introscope agent (see README): an accumulator of integer data points. */
package com.wily.introscope.agent.stat;

import com.wily.introscope.stat.blame.BlameStackSnapshot;

public interface IIntegerAggregatingDataAccumulator extends IDataAccumulator {
    void IIntegerAggregatingDataAccumulator_recordDataPoint(int value);

    void IIntegerAggregatingDataAccumulator_recordDataPoint(int value, BlameStackSnapshot snapshot);
}
