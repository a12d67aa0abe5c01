/*
 * Tracer whose only listener is PoolListener, so the base Tracer routes the traced pool methods to
 * that class.
 */
package com.ca.apm.agent.extension.ctg.service;

import com.ca.apm.agent.extension.zos.common.Tracer;
import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.trace.ProbeIdentification;
import com.wily.util.properties.AttributeListing;

/**
 * Tracer that hands the traced pool methods to the PoolListener.
 */
public final class PoolTracer extends Tracer {

    public PoolTracer(final IAgent agent, final AttributeListing parameters,
            final ProbeIdentification probeId, final Object objParams) {
        super(agent, parameters, probeId, objParams);
    }

    @Override
    protected Class[] getListeners() {
        // A new array is returned on each call, so callers cannot change a shared list.
        return new Class[] { PoolListener.class };
    }

}
