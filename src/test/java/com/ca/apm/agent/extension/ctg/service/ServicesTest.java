/*
 * Checks that starting the agent wires the extension's feedback channel to that agent's module
 * feedback, and that a second start leaves that first wiring in place.
 */
package com.ca.apm.agent.extension.ctg.service;

import com.ca.apm.agent.extension.ctg.tracer.eci.JavaGatewayFlowPerThreadTracer;
import com.wily.introscope.agent.enterprise.EnterpriseAgent;
import org.junit.Test;

import static com.ca.apm.agent.extension.ctg.CtgTestSupport.startAgent;
import static org.junit.Assert.assertSame;

/** CTGAgentService, started from the manifest, initializes the extension. */
public class ServicesTest {

    @Test
    public void agentServiceInitializesTheExtensionOnceBeforeAnyTracerIsBuilt() throws Exception {
        EnterpriseAgent agent = startAgent();
        assertSame(agent.IAgent_getModuleFeedback(), JavaGatewayFlowPerThreadTracer.getFeedbackChannel());

        // The second agent start must not replace the channel, so it is still compared with the
        // first agent's feedback.
        startAgent();
        assertSame(agent.IAgent_getModuleFeedback(), JavaGatewayFlowPerThreadTracer.getFeedbackChannel());
    }
}
