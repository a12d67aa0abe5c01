/* Stand-in for the Introscope agent (see README): the way to the running agent. */
package com.wily.introscope.agent;

import com.wily.introscope.agent.enterprise.EnterpriseAgent;

public final class AgentShim {

    private AgentShim() {
    }

    public static IAgent getAgent() throws AgentNotAvailableException {
        IAgent agent = EnterpriseAgent.getRunningAgent();
        if (agent == null) {
            throw new AgentNotAvailableException("No Introscope agent is running");
        }
        return agent;
    }
}
