/* Stand-in for the Introscope agent (see README): an average of long data points. */
package com.wily.introscope.agent.stat;

public interface ILongAverageDataAccumulator extends ILongAggregatingDataAccumulator {
}
