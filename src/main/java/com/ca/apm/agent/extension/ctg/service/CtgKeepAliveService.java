/*
 * Service that supplies a CtgKeepAlivePoller bound to the agent, with a fixed heartbeat interval.
 */
package com.ca.apm.agent.extension.ctg.service;

import com.ca.apm.agent.extension.zos.common.Poller;
import com.ca.apm.agent.extension.zos.common.Service;

public class CtgKeepAliveService extends Service {

    private static final String SERVICE_NAME = "CtgKeepAliveService";

    /**
     * 600000 ms is 10 minutes.
     */
    private static final long HEARTBEAT_INTERVAL = 600000;

    public CtgKeepAliveService() {
        super(SERVICE_NAME);
    }

    @Override
    protected Poller getPoller() {
        // Each call builds a new poller from the current agent.
        return new CtgKeepAlivePoller(getAgent());
    }

    @Override
    protected long getHeartbeatIntervalInMillis() {
        return HEARTBEAT_INTERVAL;
    }

}
