/* Stand-in for the Introscope agent (see README): a blame point where a transaction enters the application; if
   asked to, it also counts the transaction under Business Segment. */
package com.wily.introscope.agent.trace.hc2;

import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.introscope.agent.trace.ProbeIdentification;
import com.wily.util.properties.AttributeListing;

public class FrontendTracer extends BlamePointTracer {

    public FrontendTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probe,
            Object sampleTracedObject) {
        super(agent, parameters, probe, sampleTracedObject);
    }

    public void ITracer_finishTrace(int tracerIndex, InvocationData data) {
        String name = data.getComponentNameAt(tracerIndex);
        super.ITracer_finishTrace(tracerIndex, data);
        if (name != null && resolveGenerateBusinessTransactionMetricsProperty()) {
            getDataAccumulatorFactory().safeGetLongIntervalCounterDataAccumulator(
                    "Business Segment|" + name + ":Responses Per Interval")
                    .ILongIntervalCounterDataAccumulator_addSingleIncident();
        }
    }

    protected boolean resolveGenerateBusinessTransactionMetricsProperty() {
        return getAgent().IAgent_getIndexedProperties().getBooleanProperty("introscope.agent.bizRecording.enabled", true);
    }
}
