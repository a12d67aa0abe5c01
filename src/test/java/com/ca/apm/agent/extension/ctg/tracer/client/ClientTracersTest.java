/*
 * Drives a TCP gateway from the client side and checks the metrics and trace events of the client
 * tracers. It covers opens, ECI flows, terminal connects, JCA calls, overlapping flows,
 * correlation ids and failures. Each test gets a new agent and a gateway on the shared daemon, and
 * most open the gateway before flowing.
 */
package com.ca.apm.agent.extension.ctg.tracer.client;

import com.ibm.connector2.cics.ECIInteraction;
import com.ibm.ctg.client.ECIRequest;
import com.ibm.ctg.client.TcpJavaGateway;
import com.ibm.ctg.epi.Terminal;
import com.ibm.ctg.server.GatewayDaemon;
import org.junit.Before;
import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.concurrent.Callable;

import static com.ca.apm.agent.extension.ctg.CtgTestSupport.commarea;
import static com.ca.apm.agent.extension.ctg.CtgTestSupport.daemon;
import static com.ca.apm.agent.extension.ctg.CtgTestSupport.event;
import static com.ca.apm.agent.extension.ctg.CtgTestSupport.metric;
import static com.ca.apm.agent.extension.ctg.CtgTestSupport.overlap;
import static com.ca.apm.agent.extension.ctg.CtgTestSupport.startAgent;
import static com.ca.apm.agent.extension.ctg.CtgTestSupport.value;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

/** The CTG client's tracers: FlowStartTracer, WilyJavaGatewayTracer, WilyJcaCcfTracer, ApmCTGClientCommAreaTracer. */
public class ClientTracersTest {

    private static final String BASE = "CTG Client|CTG_Aggregates|BASE_ECI_EPI";
    private static final String DETAILS = "CTG Client|Client_to_Server_Details|";

    private final GatewayDaemon daemon = daemon();
    private TcpJavaGateway gateway;

    @Before
    public void startAgentAndGateway() throws Exception {
        startAgent();
        gateway = new TcpJavaGateway(daemon);
    }

    @Test
    public void aggregatesOfFlowOpenAndTerminalConnectWithoutAssertion() throws Exception {
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        PrintStream out = System.out;
        // Standard output is swapped for a buffer so any assertion message the tracers print can
        // be checked, and the finally block always restores it.
        System.setOut(new PrintStream(log, true));
        try {
            gateway.open();
            gateway.flow(new ECIRequest("CICSA", "ACCTINQ", commarea("ORDER-1")));
            new Terminal(gateway, "CICSA").connect();
        } finally {
            System.setOut(out);
        }
        assertFalse(log.toString(), log.toString().contains("Assertion failed"));
        // The open, the ECI flow and the terminal connect together give 2 flows, and the open and
        // the connect are also counted on their own metrics.
        assertEquals(2, value("CTG Client|CTG_Aggregates:TCP flow Aggregate Count"));
        assertNotNull(metric("CTG Client|CTG_Aggregates:TCP flow Response Time (ms)"));
        assertEquals(1, value("CTG Client|CTG_Aggregates:TCP Aggregate Opens"));
        assertEquals(1, value("CTG Client|CTG_Aggregates:Terminal:Aggregate Connect Requests"));
        assertNotNull(metric("CTG Client|CTG_Aggregates:Terminal:Connect Response Time (ms)"));
    }

    @Test
    public void clientToServerDetailsOfOpenAndEciAndEpiFlows() throws Exception {
        gateway.open();
        gateway.flow(new ECIRequest("CICSA", "ACCTINQ", commarea("ORDER-1")));
        new Terminal(gateway, "CICSA").connect();
        assertEquals(1, value(BASE + ":Connection Opens"));
        assertEquals(1, value(DETAILS + "CICSA|ACCTINQ:Aggregate Request Count"));
        assertEquals(1, value(BASE + ":Program Calls"));
        assertEquals(1, value(BASE + ":Aggregate Service Count"));
        assertEquals(1, value(BASE + ":Service Calls"));
        assertEquals(0, value(BASE + ":Errors Per Interval"));

        gateway.flow(new ECIRequest("tcp://cics-payments-region.eu-west.example.com:2006", "ACCTINQ", commarea("ORDER-2")));
        assertEquals(1, value(DETAILS + "cics-payments-region.eu-west.example.com|ACCTINQ:Aggregate Request Count"));
    }

    @Test
    public void overlappingFlowsAreCountedUnderTheirOwnPrograms() throws Exception {
        gateway.open();
        // The HELD flow parks inside its program on another thread while the ACCTINQ flow runs, so
        // each flow must keep its own program name in the tracer state.
        overlap(daemon, "CICSA", "HELD", null, new Callable<Object>() {
            public Object call() throws Exception {
                return gateway.flow(new ECIRequest("CICSA", "HELD", commarea("ORDER-1")));
            }
        }, new Callable<Object>() {
            public Object call() throws Exception {
                return gateway.flow(new ECIRequest("CICSA", "ACCTINQ", commarea("ORDER-2")));
            }
        });
        assertEquals(1, value(DETAILS + "CICSA|HELD:Aggregate Request Count"));
        assertEquals(1, value(DETAILS + "CICSA|ACCTINQ:Aggregate Request Count"));
    }

    @Test
    public void jcaCallsAreMarkedUntilTheGatewayCloses() throws Exception {
        gateway.open();
        // The JCA execute is counted under JCA_ECI only. After close and reopen, a plain flow
        // counts under BASE_ECI_EPI, so the JCA mark ends when the gateway closes.
        assertEquals(0, new ECIInteraction(gateway).execute(new ECIRequest("CICSA", "ACCTINQ", commarea("ORDER-1"))));
        gateway.close();
        gateway.open();
        gateway.flow(new ECIRequest("CICSA", "ACCTINQ", commarea("ORDER-2")));
        assertEquals(1, value("CTG Client|CTG_Aggregates|JCA_ECI:Program Calls"));
        assertEquals(1, value(BASE + ":Program Calls"));
    }

    @Test
    public void commareaCorrelationIdGoesIntoTheTransactionTrace() throws Exception {
        gateway.open();
        gateway.flow(new ECIRequest("CICSA", "ACCTINQ", commarea("ORDER-2026-00042")));
        // The 16-character id in bytes 0-15, as the scan settings in startAgent ask, appears in
        // the trace with its hyphens turned into underscores.
        assertEquals("ORDER_2026_00042", event(DETAILS + "CICSA|ACCTINQ").getParameters().get("CorUserCorrelationID"));
    }

    @Test
    public void cicsErrorsAndExceptionsAreCountedAsErrors() throws Exception {
        gateway.open();
        // An unknown server comes back as a return code rather than an exception, and it is still
        // counted as a connection error under that server and program.
        assertEquals(ECIRequest.ECI_ERR_UNKNOWN_SERVER, gateway.flow(new ECIRequest("CICSX", "ACCTINQ", commarea("ORDER-1"))));
        assertEquals(1, value(BASE + "|CICSX:Gateway Connection To CICS Error"));
        assertEquals(1, value(DETAILS + "CICSX|ACCTINQ:Aggregate Errors"));
        assertEquals(1, value("CTG Client|Client_to_Server_Details:Errors Per Interval - CICS Connect Failed"));

        // The closed gateway makes the next flow throw IOException. Together with the unknown
        // server that gives 2 CTG errors, and the exception's message becomes the event's error
        // parameter.
        gateway.close();
        try {
            gateway.flow(new ECIRequest("CICSA", "ACCTINQ", commarea("ORDER-2")));
            fail("flowed on a closed gateway");
        } catch (IOException expected) {
            // counted below
        }
        assertEquals(2, value(BASE + ":Aggregate CTG Errors"));
        assertEquals(1, value("Backends|CICS ECI|CICSA|ACCTINQ:Errors Per Interval"));
        assertEquals("The gateway is not open", event(DETAILS + "CICSA|ACCTINQ").getParameters().get("Error Message"));
    }
}
