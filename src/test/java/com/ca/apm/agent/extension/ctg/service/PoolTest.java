/*
 * Checks that the daemon's pool threads are counted up when one runs a request and back down when
 * it ends, using CtgTestSupport's agent and daemon. It also checks that the heartbeat re-reports
 * only the pool metrics that already exist. Each test starts its own agent, so metric values begin
 * from that start.
 */
package com.ca.apm.agent.extension.ctg.service;

import com.ibm.ctg.client.Channel;
import com.ibm.ctg.client.ECIRequest;
import com.ibm.ctg.client.TcpJavaGateway;
import com.ibm.ctg.server.CicsProgram;
import com.ibm.ctg.server.GatewayDaemon;
import com.wily.introscope.agent.enterprise.EnterpriseAgent;
import com.wily.introscope.agent.stat.DataAccumulator;
import org.junit.Test;

import static com.ca.apm.agent.extension.ctg.CtgTestSupport.daemon;
import static com.ca.apm.agent.extension.ctg.CtgTestSupport.metric;
import static com.ca.apm.agent.extension.ctg.CtgTestSupport.startAgent;
import static com.ca.apm.agent.extension.ctg.CtgTestSupport.value;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** The Gateway daemon's pool threads (PoolTracer, PoolListener) and the keep-alive of their metrics. */
public class PoolTest {

    private static final String WORKERS = "CTG Server|CTG_Global_Statistics|Worker Threads:";
    private static final String CONNECTIONS = "CTG Server|CTG_Global_Statistics|ConnectionManager Threads:";

    @Test
    public void poolThreadsAreCountedInOnRunAndOutAgain() throws Exception {
        startAgent();
        GatewayDaemon daemon = daemon();
        // A one-element array lets the anonymous program write a value the test reads after the
        // flow returns.
        final long[] inUseDuringCall = new long[1];
        daemon.defineProgram("CICSA", "PEEK", new CicsProgram() {
            public void run(byte[] commarea, Channel channel) {
                // Read from inside the running program, so it sees the worker while it is still in
                // use.
                inUseDuringCall[0] = value(WORKERS + "Currently In Use");
            }
        });
        TcpJavaGateway gateway = new TcpJavaGateway(daemon);
        gateway.open();
        gateway.flow(new ECIRequest("CICSA", "PEEK", new byte[8]));
        // The worker counted 1 during the call and 0 after it; the connection stays in use because
        // the gateway is still open.
        assertEquals(1, inUseDuringCall[0]);
        assertEquals(0, value(WORKERS + "Currently In Use"));
        assertEquals(1, value(WORKERS + "Pool Count"));
        assertEquals(1, value(CONNECTIONS + "Currently In Use"));

        gateway.close();
        // Closing the gateway releases its connection thread, and shutting the daemon down then
        // drops both pool counts to 0.
        assertEquals(0, value(CONNECTIONS + "Currently In Use"));
        daemon.shutdown();
        assertEquals(0, value(WORKERS + "Pool Count"));
        assertEquals(0, value(CONNECTIONS + "Pool Count"));
    }

    @Test
    public void heartbeatKeepsThePoolMetricsThatExistAlive() throws Exception {
        EnterpriseAgent agent = startAgent();
        // The gateway opens but never flows, so connection-manager metrics are created and worker
        // metrics are not.
        new TcpJavaGateway(daemon()).open();
        DataAccumulator inUse = metric(CONNECTIONS + "Currently In Use");
        long reports = inUse.getReportCount();

        // One beat adds exactly one report to the existing metric and keeps its value of 1, while
        // the worker metric is still absent.
        agent.IAgent_getCommonHeartbeat().beat();
        assertEquals(reports + 1, inUse.getReportCount());
        assertEquals(1, inUse.getValue());
        assertNull(metric(WORKERS + "Currently In Use"));
    }
}
