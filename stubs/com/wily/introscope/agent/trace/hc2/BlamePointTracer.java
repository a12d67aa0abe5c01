/* Stand-in for the Introscope agent (see README): a blame point. Its start pushes its component on the thread's
   blame stack; its finish pops it and records the component's standard metrics (an exception counts as an error
   unless the tracer noted the error at the boundary, and counted it, itself), and queues a transaction trace
   component for a call whose parameter callback it is. */
package com.wily.introscope.agent.trace.hc2;

import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.blame.ComponentTracer;
import com.wily.introscope.agent.stat.DataAccumulator;
import com.wily.introscope.agent.stat.DataAccumulatorFactory;
import com.wily.introscope.agent.stat.IDataAccumulator;
import com.wily.introscope.agent.trace.ASingleMetricTracerFactory;
import com.wily.introscope.agent.trace.IInvocationDataParameterCallback;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.introscope.agent.trace.ProbeIdentification;
import com.wily.introscope.agent.transactiontrace.CorrelationId;
import com.wily.introscope.spec.server.transactiontrace.TransactionComponentData;
import com.wily.util.properties.AttributeListing;

import java.util.LinkedHashMap;
import java.util.Map;

public class BlamePointTracer extends ASingleMetricTracerFactory {

    private final long fStallThresholdMillis;

    public BlamePointTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probe,
            Object sampleTracedObject) {
        super(agent, parameters, probe, sampleTracedObject);
        fStallThresholdMillis = 1000L * agent.IAgent_getIndexedProperties().getIntProperty(
                "introscope.agent.stalls.thresholdseconds", 30);
    }

    /** The accumulator of the component's average response time. */
    protected IDataAccumulator createDataAccumulator(String metricName) {
        return getDataAccumulatorFactory().safeGetIntegerAverageDataAccumulator(metricName);
    }

    protected String getComponentName(InvocationData data) {
        return formatParameterizedName(data);
    }

    public void ITracer_startTrace(int tracerIndex, InvocationData data) {
        doStartBlamePointTrace(tracerIndex, data);
    }

    protected void doStartBlamePointTrace(int tracerIndex, InvocationData data) {
        String name = data.getComponentNameAt(tracerIndex);
        if (name == null) {
            name = getComponentName(data);
            data.setComponentNameAt(name, tracerIndex);
        }
        if (name == null) {
            return;
        }
        getComponentTracer().addComponent(name);
        getDataAccumulatorFactory().safeGetIntegerFluctuatingCounterDataAccumulator(name + ":Concurrent Invocations")
                .IIntegerFluctuatingCounterDataAccumulator_increment();
        data.put(startKey(tracerIndex), new long[] { System.currentTimeMillis(), System.nanoTime() });
    }

    public void ITracer_finishTrace(int tracerIndex, InvocationData data) {
        long[] start = (long[]) data.put(startKey(tracerIndex), null);
        String name = data.getComponentNameAt(tracerIndex);
        if (start == null || name == null) {
            return;
        }
        long elapsed = (System.nanoTime() - start[1]) / 1000000L;
        String correlationId = new CorrelationId().getOutgoingCorrelationIdStrippedForHeader();
        ComponentTracer.Frame frame = getComponentTracer().removeComponent(name);
        boolean thrownUnnoted = data.hasInvocationThrownException() && (frame == null || !frame.isError());
        DataAccumulatorFactory factory = getDataAccumulatorFactory();
        IDataAccumulator responseTime = createDataAccumulator(name + ":Average Response Time (ms)");
        if (responseTime instanceof DataAccumulator) {
            ((DataAccumulator) responseTime).record(elapsed);
        }
        factory.safeGetLongIntervalCounterDataAccumulator(name + ":Responses Per Interval")
                .ILongIntervalCounterDataAccumulator_addSingleIncident();
        factory.safeGetIntegerFluctuatingCounterDataAccumulator(name + ":Concurrent Invocations")
                .IIntegerFluctuatingCounterDataAccumulator_decrement();
        factory.safeGetLongIntervalCounterDataAccumulator(name + ":Errors Per Interval")
                .ILongIntervalCounterDataAccumulator_addBatchIncidents(thrownUnnoted ? 1 : 0);
        factory.safeGetLongIntervalCounterDataAccumulator(name + ":Stall Count")
                .ILongIntervalCounterDataAccumulator_addBatchIncidents(elapsed >= fStallThresholdMillis ? 1 : 0);
        if (data.getParameterCallback() == this && frame != null) {
            queueTraceComponent(name, start[0], elapsed, frame, correlationId, data);
        }
    }

    private void queueTraceComponent(String name, long startTime, long elapsed, ComponentTracer.Frame frame,
            String correlationId, InvocationData data) {
        Map<String, String> parameters = new LinkedHashMap<String, String>();
        ((IInvocationDataParameterCallback) this).IInvocationDataParameterCallback_addParameters(data, parameters);
        parameters.putAll(frame.getParameters());
        parameters.put("CorrelationId", correlationId);
        if (frame.isError() || data.hasInvocationThrownException()) {
            parameters.put("Error", data.hasInvocationThrownException() ? data.getInvocationThrownException().toString() : "true");
        }
        getAgent().IAgent_queueEvent(
                TransactionComponentData.createMicroSecTransactionComponentData(name, startTime, elapsed, parameters));
    }

    private static String startKey(int tracerIndex) {
        return BlamePointTracer.class.getName() + tracerIndex;
    }
}
