/* Stand-in for the Introscope agent (see README): a tracer the agent calls around a traced method. */
package com.wily.introscope.agent.trace;

public interface ITracer {
    void ITracer_startTrace(int tracerIndex, InvocationData data);

    void ITracer_finishTrace(int tracerIndex, InvocationData data);
}
