/* Stand-in for the Introscope agent (see README): a named agent service. */
package com.wily.introscope.agent.service;

import com.wily.introscope.agent.IAgent;

import java.util.Map;

public abstract class ASimpleService implements IAgentService {

    private final String fName;

    public ASimpleService(String name) {
        fName = name;
    }

    public String getName() {
        return fName;
    }

    public int IAgentService_getServiceVersion() {
        return 1;
    }

    public void IAgentService_startService(IAgent agent, Map arguments) throws Exception {
        doStartService(agent, arguments);
    }

    protected abstract void doStartService(IAgent agent, Map arguments);
}
