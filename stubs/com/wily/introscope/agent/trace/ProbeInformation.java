/* Stand-in for the Introscope agent (see README): what a traced call knows of its probe. */
package com.wily.introscope.agent.trace;

public final class ProbeInformation {

    private final ProbeIdentification fIdentification;

    public ProbeInformation(ProbeIdentification identification) {
        fIdentification = identification;
    }

    public ProbeIdentification getProbeIdentification() {
        return fIdentification;
    }
}
