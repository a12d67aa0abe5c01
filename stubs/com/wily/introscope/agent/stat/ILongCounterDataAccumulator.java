/* Stand-in for the Introscope agent (see README): a long counter. */
package com.wily.introscope.agent.stat;

public interface ILongCounterDataAccumulator extends IDataAccumulator {
    void ILongCounterDataAccumulator_setValue(long value);
}
