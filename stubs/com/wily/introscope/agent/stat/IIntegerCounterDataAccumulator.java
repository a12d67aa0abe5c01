/* Stand-in for the Introscope agent (see README): an integer counter. */
package com.wily.introscope.agent.stat;

public interface IIntegerCounterDataAccumulator extends IDataAccumulator {
    void IIntegerCounterDataAccumulator_setValue(int value);
}
