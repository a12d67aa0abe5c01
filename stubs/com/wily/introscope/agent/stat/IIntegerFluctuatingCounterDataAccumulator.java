/* Stand-in for the Introscope agent (see README): an integer counter that goes up and down. */
package com.wily.introscope.agent.stat;

import com.wily.introscope.stat.blame.BlameStackSnapshot;

public interface IIntegerFluctuatingCounterDataAccumulator extends IIntegerCounterDataAccumulator {
    void IIntegerFluctuatingCounterDataAccumulator_add(int delta);

    void IIntegerFluctuatingCounterDataAccumulator_increment();

    void IIntegerFluctuatingCounterDataAccumulator_increment(BlameStackSnapshot snapshot);

    void IIntegerFluctuatingCounterDataAccumulator_decrement();

    int IIntegerFluctuatingCounterDataAccumulator_getIntValue();
}
