/* Stand-in for the Introscope agent (see README): a metric's data accumulator. */
package com.wily.introscope.agent.stat;

import com.wily.introscope.spec.metric.AgentMetric;

public interface IDataAccumulator {
    AgentMetric IDataAccumulator_getMetric();

    boolean IDataAccumulator_isShutOff();
}
