/*
 * Captures, per invocation, the probe's method name and descriptor, details of the object the
 * probed method ran on, and the tracer's formatted metric name, so a Listener can read them later
 * without touching InvocationData again.
 */
package com.ca.apm.agent.extension.zos.common;

import com.wily.introscope.agent.trace.InvocationData;
import com.wily.introscope.agent.trace.ProbeIdentification;

public final class InvocationContext {

    private String className;
    private String methodName;
    private String methodSignature;
    private String objectId;
    private String pbdMetricName;
    private String simpleClassName;

    public InvocationContext(Tracer tracer, InvocationData data) {
        ProbeIdentification probe = data.getProbeInformation().getProbeIdentification();
        methodName = probe.getProbeMethodName();
        methodSignature = probe.getProbeMethodDescriptor();

        // Class name, object id and simple class name stay null when there is no invocation
        // object, so every reader must allow for null.
        Object invocationObject = data.getInvocationObject();
        if (invocationObject != null) {
            className = invocationObject.getClass().getName();
            // Keeps the text after the last "@": a toString of "pkg.sub.Foo@1a2b" gives "1a2b",
            // and one with no "@" comes back whole.
            objectId = Tools.lastPieceOf(invocationObject.toString(), "@");
            // The dot is escaped because split takes a regex; "pkg.sub.Foo" yields "Foo".
            simpleClassName = Tools.lastPieceOf(className, "\\.");
        }

        if (tracer != null) {
            pbdMetricName = tracer.pbdMetricNameFor(data);
        }
    }

    protected String getClassName() {
        return className;
    }

    protected String getMethodName() {
        return methodName;
    }

    protected String getMethodSignature() {
        return methodSignature;
    }

    protected String getObjectId() {
        return objectId;
    }

    protected String getPbdMetricName() {
        return pbdMetricName;
    }

    protected String getSimpleClassName() {
        return simpleClassName;
    }

}
