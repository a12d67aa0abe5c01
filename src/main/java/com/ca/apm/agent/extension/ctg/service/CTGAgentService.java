/*
 * Starts the CICS Transaction Gateway extension when the agent calls the service: it logs a start
 * message, then hands the agent to JavaGatewayFlowPerThreadTracer unless the static flag shows
 * this was already done.
 */
package com.ca.apm.agent.extension.ctg.service;

import com.ca.apm.agent.extension.ctg.tracer.eci.JavaGatewayFlowPerThreadTracer;
import com.ca.apm.agent.extension.ctg.util.LoggerUtils;
import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.service.IAgentService;
import com.wily.util.feedback.IModuleFeedbackChannel;

import java.util.Map;

/**
 * System startup class.
 */
public class CTGAgentService implements IAgentService {

    private static final IModuleFeedbackChannel logger = LoggerUtils.getLogger();
    /**
     * Static, so it is shared by every instance; it is set only after the tracer setup returns.
     */
    private static boolean initialized = false;

    @Override
    public int IAgentService_getServiceVersion() {
        return 2;
    }

    @Override
    public void IAgentService_startService(final IAgent theAgent, final Map theServiceArguments) throws Exception {
        logger.info("CTGAgentService:Starting CICS Transaction Gateway Extension");
        // Stops a repeated start from setting up the tracer twice.
        if (!initialized) {
            initialize(theAgent);
        }
    }

    /**
     * Public, so the tracer can also be set up without a service start; the guard above does not
     * protect direct calls.
     */
    public static void initialize(final IAgent agent) {
        JavaGatewayFlowPerThreadTracer.initialize(agent);
        initialized = true;
    }
}
