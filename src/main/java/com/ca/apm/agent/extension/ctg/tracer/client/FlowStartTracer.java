/*
 * Records aggregate metrics for client calls to the CICS Transaction Gateway, on top of the blame
 * point tracing done by the base class. Starting a trace stores the wall clock start time and then
 * defers to the base tracer. Finishing builds an aggregate path from the formatted parameterized
 * name, picks TCP or SSL metric names from the probed class, and dispatches on the joined "class,
 * separator, method" string to the flow, open or Terminal connect handler before the base tracer
 * finishes. The path and the three metric name fields are shared state rewritten on each finish,
 * and finish is synchronized so each call builds and uses its own values.
 */
package com.ca.apm.agent.extension.ctg.tracer.client;

import com.ca.apm.agent.extension.ctg.util.CTGMetric;
import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.stat.DataAccumulatorFactory;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.introscope.agent.trace.ProbeIdentification;
import com.wily.introscope.agent.trace.hc2.BlamePointTracer;
import com.wily.util.properties.AttributeListing;
import com.wily.wilyassert.Assertion;

public class FlowStartTracer extends BlamePointTracer {

    public static final String CTG_AGGREGATES = "CTG_Aggregates";
    private static final String FLOW_RESPONSE_TIME_MS = "flow Response Time (ms)";
    private static final String FLOW_AGGREGATE_COUNT = "flow Aggregate Count";
    private static final String AGGREGATE_OPENS = "Aggregate Opens";

    /**
     * Prefix for every aggregate metric name, rebuilt on each finish as the formatted name, the
     * pipe separator, CTG_Aggregates and the metric separator.
     */
    private String aggregateMetricPath;

    protected String flowResponseTimeMetricName;
    protected String flowAggregateCountMetricName;
    protected String openAggregateCountMetricName;

    private final int fDelta;

    public FlowStartTracer(final IAgent agent,
            final AttributeListing parameters,
            final ProbeIdentification pProbeId,
            final Object pxSampleTracedObject) {
        super(agent, parameters, pProbeId, pxSampleTracedObject);
        fDelta = getIntegerParameter("delta", 0);
    }

    @Override
    public void ITracer_startTrace(int traceBlameId, InvocationData invocationData) {
        // The flow and Terminal connect handlers read elapsed wall clock time at finish, which is
        // measured from the start time stored here.
        invocationData.storeWallClockStartTime();
        super.ITracer_startTrace(traceBlameId, invocationData);
    }

    @Override
    public synchronized void ITracer_finishTrace(int traceBlameId, InvocationData invocationData) {
        // The path must be set before the metrics are generated, because every metric name getter
        // appends to it.
        String parameterizedName = formatParameterizedName(invocationData);
        aggregateMetricPath = parameterizedName + CTGMetric.METRIC_PIPE_SEPARATOR.getValue() + CTG_AGGREGATES + CTGMetric.METRIC_SEPARATOR.getValue();
        final DataAccumulatorFactory dataAccumulatorFactory = getAgent().IAgent_getDataAccumulatorFactory();
        generateAggregateMetric(dataAccumulatorFactory, invocationData);
        // The base tracer finishes only after the aggregate metrics are recorded.
        super.ITracer_finishTrace(traceBlameId, invocationData);
    }

    private void generateAggregateMetric(final DataAccumulatorFactory dataAccumulatorFactory, final InvocationData invocationData) {
        final String className = getProbeIdentification().getRuntimePackageAndClassName();
        final String methodName = getProbeIdentification().getProbeMethodName();
        String methodCall = className + CTGMetric.METRIC_SEPARATOR.getValue() + methodName;
        // Sets the metric names before dispatching. For example, an SslJavaGateway class with
        // method flow gives "SSL flow Response Time (ms)". When the class name contains neither
        // gateway name, the fields keep the values from an earlier call.
        updateMetricName(methodCall);
        generateMetrics(dataAccumulatorFactory, invocationData, methodCall);
    }

    private void updateMetricName(String methodCall) {
        if (methodCall.contains("com.ibm.ctg.client.TcpJavaGateway")) {
            flowResponseTimeMetricName = "TCP " + FLOW_RESPONSE_TIME_MS;
            flowAggregateCountMetricName = "TCP " + FLOW_AGGREGATE_COUNT;
            openAggregateCountMetricName = "TCP " + AGGREGATE_OPENS;
        }
        if (methodCall.contains("com.ibm.ctg.client.SslJavaGateway")) {
            flowResponseTimeMetricName = "SSL " + FLOW_RESPONSE_TIME_MS;
            flowAggregateCountMetricName = "SSL " + FLOW_AGGREGATE_COUNT;
            openAggregateCountMetricName = "SSL " + AGGREGATE_OPENS;
        }
    }

    public void generateMetrics(final DataAccumulatorFactory dataAccumulatorFactory, final InvocationData invocationData, String methodCall) {
        // Requires an exact match on the joined string, so any other probed method records no
        // aggregate metric.
        if("com.ibm.ctg.client.TcpJavaGateway:flow".equals(methodCall) || "com.ibm.ctg.client.SslJavaGateway:flow".equals(methodCall)) {
            generateMetricForFlowMethod(dataAccumulatorFactory, invocationData);
        } else if("com.ibm.ctg.client.TcpJavaGateway:open".equals(methodCall) || "com.ibm.ctg.client.SslJavaGateway:open".equals(methodCall)) {
            generateMetricForOpenMethod(dataAccumulatorFactory, invocationData);
        } else if("com.ibm.ctg.epi.Terminal:connect".equals(methodCall)) {
            generateMetricForTerminalConnectMethod(dataAccumulatorFactory, invocationData);
        }
    }

    private void generateMetricForFlowMethod(final DataAccumulatorFactory dataAccumulatorFactory, final InvocationData invocationData) {
        // Each flow call adds its elapsed milliseconds as one data point to an averaging
        // accumulator and adds one to the flow count.
        int elapsedTime = invocationData.getWallClockElapsedTimeAsInt();
        dataAccumulatorFactory.safeGetIntegerAverageDataAccumulator(flowResponseTime())
                .IIntegerAggregatingDataAccumulator_recordDataPoint(elapsedTime);
        dataAccumulatorFactory.safeGetIntegerFluctuatingCounterDataAccumulator(flowAggregateCount())
                .IIntegerFluctuatingCounterDataAccumulator_increment();
    }

    /**
     * An open is only counted; no response time is recorded for it.
     */
    private void generateMetricForOpenMethod(final DataAccumulatorFactory dataAccumulatorFactory, final InvocationData invocationData) {
        dataAccumulatorFactory.safeGetIntegerFluctuatingCounterDataAccumulator(openAggregateCount())
                .IIntegerFluctuatingCounterDataAccumulator_increment();
    }

    private void generateMetricForTerminalConnectMethod(final DataAccumulatorFactory dataAccumulatorFactory, final InvocationData invocationData) {
        // Terminal connect follows the same average-plus-count pattern as flow, but under fixed
        // names with no TCP or SSL prefix.
        int elapsedTime = invocationData.getWallClockElapsedTimeAsInt();
        dataAccumulatorFactory.safeGetIntegerAverageDataAccumulator(terminalConnectionResponseTime())
                .IIntegerAggregatingDataAccumulator_recordDataPoint(elapsedTime);
        dataAccumulatorFactory.safeGetIntegerFluctuatingCounterDataAccumulator(terminalAggregateConnectionRequest())
                .IIntegerFluctuatingCounterDataAccumulator_increment();
    }

    private String flowResponseTime() {
        return aggregateMetricPath + flowResponseTimeMetricName;
    }

    private String flowAggregateCount() {
        return aggregateMetricPath + flowAggregateCountMetricName;
    }

    private String openAggregateCount() {
        return aggregateMetricPath + openAggregateCountMetricName;
    }

    private String terminalAggregateConnectionRequest() {
        // Both Terminal names end in their own "Terminal:" part, placed under the shared aggregate
        // path.
        return aggregateMetricPath + "Terminal:Aggregate Connect Requests";
    }

    private String terminalConnectionResponseTime() {
        return aggregateMetricPath + "Terminal:Connect Response Time (ms)";
    }
}
