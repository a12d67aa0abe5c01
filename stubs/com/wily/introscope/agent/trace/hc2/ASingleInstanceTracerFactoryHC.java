/* Stand-in for the Introscope agent (see README): the base of tracers that keep their own state per call. */
package com.wily.introscope.agent.trace.hc2;

import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.trace.ASingleMetricTracerFactory;
import com.wily.introscope.agent.trace.IStackElement;
import com.wily.introscope.agent.trace.ProbeIdentification;
import com.wily.introscope.agent.trace.ReentrancyLevel;
import com.wily.introscope.agent.trace.cas.ITransactionElement;
import com.wily.util.properties.AttributeListing;

public abstract class ASingleInstanceTracerFactoryHC extends ASingleMetricTracerFactory {

    public ASingleInstanceTracerFactoryHC(IAgent agent, AttributeListing parameters, ProbeIdentification probe,
            Object sampleTracedObject) {
        super(agent, parameters, probe, sampleTracedObject);
    }

    public abstract void doOnStartTrace(int tracerIndex, IStackElement stackElement, ITransactionElement transaction);

    public abstract void doOnEndTrace(int tracerIndex, IStackElement stackElement, ITransactionElement transaction);

    protected abstract void doOnAbortedTransactionEndTrace(int tracerIndex, IStackElement stackElement);

    public abstract ReentrancyLevel ITracerFactory_getReentrancyLevel();

    public abstract boolean ITracerFactory_isShutoff();
}
