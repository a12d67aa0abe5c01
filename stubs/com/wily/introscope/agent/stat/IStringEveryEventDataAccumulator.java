/* Stand-in for the Introscope agent (see README): a string metric that keeps every event's value. */
package com.wily.introscope.agent.stat;

public interface IStringEveryEventDataAccumulator extends IDataAccumulator {
    void IStringEveryEventDataAccumulator_addString(String value);
}
