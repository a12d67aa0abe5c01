/* Stand-in for the Introscope agent (see README): an average of integer data points. */
package com.wily.introscope.agent.stat;

public interface IIntegerAverageDataAccumulator extends IIntegerAggregatingDataAccumulator {
}
