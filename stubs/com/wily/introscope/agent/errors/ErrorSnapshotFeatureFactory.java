/* Stand-in for the Introscope agent (see README): error snapshots, kept by the running agent. */
package com.wily.introscope.agent.errors;

import com.wily.introscope.agent.AgentShim;
import com.wily.introscope.agent.enterprise.EnterpriseAgent;

public final class ErrorSnapshotFeatureFactory {

    private ErrorSnapshotFeatureFactory() {
    }

    /** Records the error of the managed application; false when no agent runs to take it. */
    public static boolean flagErrorInManagedApplication(String message) {
        try {
            ((EnterpriseAgent) AgentShim.getAgent()).recordError(message);
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
