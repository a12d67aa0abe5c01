/* Stand-in for the Introscope agent (see README): a service an extension's manifest names; the agent starts it. */
package com.wily.introscope.agent.service;

import com.wily.introscope.agent.IAgent;

import java.util.Map;

public interface IAgentService {
    int IAgentService_getServiceVersion();

    void IAgentService_startService(IAgent agent, Map arguments) throws Exception;
}
