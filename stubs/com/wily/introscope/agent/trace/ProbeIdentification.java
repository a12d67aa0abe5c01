/* Stand-in for the Introscope agent (see README): a probe, the method it traces and its metric name template. */
package com.wily.introscope.agent.trace;

public final class ProbeIdentification {

    private final String fClassName;
    private final String fMethodName;
    private final String fMethodDescriptor;
    private final String fNameTemplate;

    public ProbeIdentification(String className, String methodName, String methodDescriptor, String nameTemplate) {
        fClassName = className;
        fMethodName = methodName;
        fMethodDescriptor = methodDescriptor;
        fNameTemplate = nameTemplate;
    }

    public String getRuntimePackageAndClassName() {
        return fClassName;
    }

    public String getProbeMethodName() {
        return fMethodName;
    }

    public String getProbeMethodDescriptor() {
        return fMethodDescriptor;
    }

    public String getNameTemplate() {
        return fNameTemplate;
    }
}
