/* Stand-in for the Introscope agent (see README): the base of the tracers the agent builds from a PBD, one per probe. */
package com.wily.introscope.agent.trace;

import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.blame.ComponentTracer;
import com.wily.introscope.agent.stat.DataAccumulatorFactory;
import com.wily.introscope.agent.stat.IDataAccumulator;
import com.wily.util.feedback.IModuleFeedbackChannel;
import com.wily.util.properties.AttributeListing;

public abstract class ASingleMetricTracerFactory implements ITracer {

    private final IAgent fAgent;
    private final AttributeListing fParameters;
    private final ProbeIdentification fProbe;
    private final INameFormatter fNameFormatter;

    public ASingleMetricTracerFactory(IAgent agent, AttributeListing parameters, ProbeIdentification probe,
            Object sampleTracedObject) {
        fAgent = agent;
        fParameters = parameters;
        fProbe = probe;
        fNameFormatter = createNameFormatter(parameters.getAttribute("nameformatter"));
    }

    private INameFormatter createNameFormatter(String className) {
        if (className == null) {
            return null;
        }
        try {
            return (INameFormatter) Class.forName(className).getConstructor(IAgent.class).newInstance(fAgent);
        } catch (Exception e) {
            getModuleFeedback().error("Cannot create name formatter " + className, e);
            return null;
        }
    }

    protected abstract IDataAccumulator createDataAccumulator(String metricName);

    public IAgent getAgent() { return fAgent; }
    public DataAccumulatorFactory getDataAccumulatorFactory() { return fAgent.IAgent_getDataAccumulatorFactory(); }
    public IModuleFeedbackChannel getModuleFeedback() { return fAgent.IAgent_getModuleFeedback(); }
    public ComponentTracer getComponentTracer() { return fAgent.IAgent_getComponentTracer(); }
    public ProbeIdentification getProbeIdentification() { return fProbe; }

    /** The probe's metric name template, passed through the tracer's name formatter if it has one. */
    public String formatParameterizedName(InvocationData data) {
        String template = fProbe.getNameTemplate();
        return fNameFormatter == null ? template : fNameFormatter.INameFormatter_format(template, data);
    }

    /** The template itself: the resource this tracer reports on. */
    public String getFormattedResource() {
        return fProbe.getNameTemplate();
    }

    protected int getIntegerParameter(String name, int defaultValue) {
        try {
            return Integer.parseInt(fParameters.getAttribute(name).trim());
        } catch (RuntimeException e) {
            return defaultValue;
        }
    }

    protected ReentrancyLevel calculateReentrancyLevel(ReentrancyLevel defaultLevel) {
        return defaultLevel;
    }

    public ReentrancyLevel ITracerFactory_getReentrancyLevel() {
        return ReentrancyLevel.kNone;
    }

    /** A shut-off tracer is not called. */
    public boolean ITracerFactory_isShutoff() {
        return false;
    }

    public void ITracer_abortTrace(int tracerIndex, InvocationData data) {
    }
}
