package com.ca.apm.agent.extension.ctg.service;

import com.ca.apm.agent.extension.zos.common.Poller;
import com.wily.introscope.agent.IAgent;
import com.wily.introscope.spec.metric.AgentMetric;

/**
 * This class is responsible for sending a keep alive signal for the pool metrics on every heartbeat.
 */
public class CtgKeepAlivePoller extends Poller {

    private static final String[] METRICS_TO_KEEP_ALIVE = new String[] {
            "CTG Server|CTG_Global_Statistics|Worker Threads:Pool Count",
            "CTG Server|CTG_Global_Statistics|Worker Threads:Currently In Use",
            "CTG Server|CTG_Global_Statistics|ConnectionManager Threads:Pool Count",
            "CTG Server|CTG_Global_Statistics|ConnectionManager Threads:Currently In Use"
    };

    public CtgKeepAlivePoller(final IAgent agent) {
        super(agent);
    }

    @Override
    protected void heartbeat() {
        for (final String metric : METRICS_TO_KEEP_ALIVE) {
            if (metricExists(metric)) {
                writeIntDelta(metric, 0);
            }
        }
    }

    private boolean metricExists(final String metric) {
        boolean result = false;

        try {
            result = AgentMetric.lookupUniqueNameAgentMetric(metric) != null;
        } catch (final Exception e) {
            // a failed lookup is treated as a missing metric
        }

        return result;
    }

}
