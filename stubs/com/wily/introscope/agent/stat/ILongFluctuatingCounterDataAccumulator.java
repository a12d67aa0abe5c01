/* Stand-in for the Introscope agent (see README): a long counter that goes up and down. */
package com.wily.introscope.agent.stat;

public interface ILongFluctuatingCounterDataAccumulator extends ILongCounterDataAccumulator {
    void ILongFluctuatingCounterDataAccumulator_add(long delta);
}
