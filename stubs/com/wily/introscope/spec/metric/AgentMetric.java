/* Stand-in for the Introscope agent (see README): a metric's identity. */
package com.wily.introscope.spec.metric;

import com.wily.introscope.agent.AgentShim;
import com.wily.introscope.agent.stat.DataAccumulator;

public final class AgentMetric {

    private final String fName;

    public AgentMetric(String name) {
        fName = name;
    }

    /** The metric of that name already reported to the running agent, else null. */
    public static AgentMetric lookupUniqueNameAgentMetric(String name) throws Exception {
        DataAccumulator accumulator = AgentShim.getAgent().IAgent_getDataAccumulatorFactory().lookup(name);
        return accumulator == null ? null : accumulator.IDataAccumulator_getMetric();
    }

    public String toString() {
        return fName;
    }
}
