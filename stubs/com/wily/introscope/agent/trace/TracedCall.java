/* Stand-in for the Introscope agent (see README): what the agent's instrumentation puts around a method that a PBD
   traces. The CTG stand-ins call it from those methods, as the agent's injected bytecode would: enter() builds the
   call's InvocationData and starts its tracers in PBD order, the method's result or exception is recorded, and
   exit() finishes the tracers in reverse order. */
package com.wily.introscope.agent.trace;

import com.wily.introscope.agent.enterprise.EnterpriseAgent;

import java.util.Collections;
import java.util.List;

public final class TracedCall {

    private final EnterpriseAgent fAgent;
    private final List<ITracer> fTracers;
    private final InvocationData fData;

    private TracedCall(EnterpriseAgent agent, List<ITracer> tracers, InvocationData data) {
        fAgent = agent;
        fTracers = tracers;
        fData = data;
    }

    public static TracedCall enter(Object target, String method, String descriptor, Object... parameters) {
        EnterpriseAgent agent = EnterpriseAgent.getRunningAgent();
        String className = target.getClass().getName();
        List<ITracer> tracers = agent == null ? Collections.<ITracer>emptyList() : agent.getTracers(target, method, descriptor);
        InvocationData data = new InvocationData(target, parameters,
                new ProbeInformation(new ProbeIdentification(className, method, descriptor, null)));
        TracedCall call = new TracedCall(agent, tracers, data);
        for (int i = 0; i < tracers.size(); i++) {
            try {
                tracers.get(i).ITracer_startTrace(i, data);
            } catch (Throwable t) {
                agent.IAgent_getModuleFeedback().error("Tracer " + tracers.get(i).getClass().getName() + " failed to start on " + data, t);
            }
        }
        return call;
    }

    public int returned(int result) {
        fData.setMethodResult(Integer.valueOf(result));
        return result;
    }

    public boolean returned(boolean result) {
        fData.setMethodResult(Boolean.valueOf(result));
        return result;
    }

    public void thrown(Throwable thrown) {
        fData.setThrownException(thrown);
    }

    public void exit() {
        fData.storeWallClockFinishTime();
        for (int i = fTracers.size() - 1; i >= 0; i--) {
            try {
                fTracers.get(i).ITracer_finishTrace(i, fData);
            } catch (Throwable t) {
                fAgent.IAgent_getModuleFeedback().error("Tracer " + fTracers.get(i).getClass().getName() + " failed to finish on " + fData, t);
            }
        }
    }
}
