/*
 * Probe tracer. On each method entry it instantiates every listener class from getListeners, keeps
 * the interested ones, stores that list in the InvocationData under this tracer's own key and
 * starts them. On exit it reads the list back and finishes each one.
 */
package com.ca.apm.agent.extension.zos.common;

import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.stat.DataAccumulatorFactory;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.introscope.agent.trace.ProbeIdentification;
import com.wily.introscope.agent.trace.hc2.BlamePointTracer;
import com.wily.util.feedback.IModuleFeedbackChannel;
import com.wily.util.properties.AttributeListing;

import java.util.ArrayList;
import java.util.List;

public abstract class Tracer extends BlamePointTracer {

    private static final String LISTENERS_DATA_KEY = "LISTENERS";

    private String dataKey;
    /**
     * This initializer calls the abstract getListeners during Tracer's construction, before
     * subclass fields are set, so the override should return a constant array.
     */
    private Class[] allListeners = getListeners();

    public Tracer(IAgent agent, AttributeListing attributeListing, ProbeIdentification probeIdentification, Object object) {
        super(agent, attributeListing, probeIdentification, object);
        // A key unique to each tracer instance stops two tracers on the same invocation from
        // overwriting each other's listener list.
        dataKey = Tools.uniqueDataKey(this);
    }

    protected abstract Class[] getListeners();

    @Override
    public void ITracer_startTrace(int index, InvocationData data) {
        List<Listener> listeners = listenersFor(data);
        data.put(dataKey, listeners);
        for (Listener listener : listeners) {
            listener.start(data);
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public void ITracer_finishTrace(int index, InvocationData data) {
        List<Listener> listeners = (List<Listener>) data.get(dataKey);
        for (Listener listener : listeners) {
            listener.finish(data);
        }
    }

    private List<Listener> listenersFor(InvocationData data) {
        List<Listener> listeners = new ArrayList<Listener>();
        for (Class listenerClass : allListeners) {
            try {
                Listener listener = Listener.getInstance(listenerClass, this, data);
                if (listener.isInterested()) {
                    listeners.add(listener);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return listeners;
    }

    protected DataAccumulatorFactory getFactory() {
        return getAgent().IAgent_getDataAccumulatorFactory();
    }

    protected IModuleFeedbackChannel getFeedback() {
        return getAgent().IAgent_getModuleFeedback();
    }

    protected String pbdMetricNameFor(InvocationData data) {
        // Delegates to the inherited formatParameterizedName and is read once per listener, when
        // that listener's context is built.
        return formatParameterizedName(data);
    }

}
