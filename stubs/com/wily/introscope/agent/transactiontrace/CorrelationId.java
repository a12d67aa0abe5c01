/* Stand-in for the Introscope agent (see README): the id that ties a transaction's parts in several processes. */
package com.wily.introscope.agent.transactiontrace;

import com.wily.introscope.agent.AgentShim;
import com.wily.introscope.agent.blame.ComponentTracer;

import java.util.UUID;

public class CorrelationId {

    private final String fId;

    /** The correlation id of the current thread's transaction. */
    public CorrelationId() {
        ComponentTracer tracer = tracer();
        fId = tracer == null ? newId() : tracer.getCorrelationId();
    }

    /** An id received from the caller: the current thread's transaction continues the caller's. */
    public CorrelationId(String incoming) {
        this(incoming, true);
    }

    public CorrelationId(String id, boolean incoming) {
        fId = id;
        ComponentTracer tracer = incoming ? tracer() : null;
        if (tracer != null) {
            tracer.setIncomingCorrelationId(id);
        }
    }

    public String getOutgoingCorrelationIdStrippedForHeader() {
        return fId;
    }

    public String getCorId() {
        return fId;
    }

    /** A fresh id: 32 characters, the size of the GUID field a CICS request carries. */
    public static String newId() {
        return UUID.randomUUID().toString().replace("-", "").toUpperCase();
    }

    private static ComponentTracer tracer() {
        try {
            return AgentShim.getAgent().IAgent_getComponentTracer();
        } catch (Exception e) {
            return null;
        }
    }
}
