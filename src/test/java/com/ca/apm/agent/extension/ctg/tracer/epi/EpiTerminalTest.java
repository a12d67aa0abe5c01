/*
 * Sends transactions from EPI terminals through a TCP gateway and checks the per-transaction and
 * aggregate metrics of the terminal tracer, including overlapping sends, the clear key and
 * failures. Every test starts from a new agent and a terminal connected to CICSA in the setup.
 */
package com.ca.apm.agent.extension.ctg.tracer.epi;

import com.ibm.ctg.client.TcpJavaGateway;
import com.ibm.ctg.epi.AID;
import com.ibm.ctg.epi.Terminal;
import com.ibm.ctg.server.GatewayDaemon;
import com.wily.introscope.agent.enterprise.EnterpriseAgent;
import org.junit.Before;
import org.junit.Test;

import java.io.IOException;
import java.util.concurrent.Callable;

import static com.ca.apm.agent.extension.ctg.CtgTestSupport.daemon;
import static com.ca.apm.agent.extension.ctg.CtgTestSupport.overlap;
import static com.ca.apm.agent.extension.ctg.CtgTestSupport.startAgent;
import static com.ca.apm.agent.extension.ctg.CtgTestSupport.value;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** An EPI terminal's calls: WilyEpiTerminalTracer, and the CLEAR key as WilyJavaGatewayTracer counts it. */
public class EpiTerminalTest {

    private static final String BASE = "CTG Client|CTG_Aggregates|BASE_ECI_EPI";

    private final GatewayDaemon daemon = daemon();
    private EnterpriseAgent agent;
    private TcpJavaGateway gateway;
    private Terminal terminal;

    @Before
    public void connectTerminal() throws Exception {
        agent = startAgent();
        gateway = new TcpJavaGateway(daemon);
        gateway.open();
        terminal = new Terminal(gateway, "CICSA");
        // The connect happens before each test, so the count of one aggregate open below comes
        // from this call.
        terminal.connect();
    }

    @Test
    public void transactionsAreReportedUnderServerAndTransactionId() throws Exception {
        terminal.getScreen().field(1).setText("INQ1");
        terminal.send();
        // INQ1 writes its text at offset 3 of the screen, and that offset is read back through
        // field 1.
        assertEquals("ACCOUNT 0042 OPEN", terminal.getScreen().field(1).getText());
        assertEquals(1, value(BASE + ":Aggregate Opens"));
        assertEquals(1, value("CTG Client|Client_to_Server_Details|CICSA|INQ1:Aggregate Request Count"));
        assertEquals(1, value("CTG Client|Client_to_Server_Details|CICSA|INQ1:Responses Per Interval"));
        // No component may be left open after the send completes.
        assertTrue(agent.IAgent_getComponentTracer().getComponentNames().isEmpty());
    }

    @Test
    public void overlappingTransactionsAreCountedUnderTheirOwnIds() throws Exception {
        final Terminal held = new Terminal(gateway, "CICSA");
        held.connect();
        held.getScreen().field(1).setText("HELD");
        terminal.getScreen().field(1).setText("INQ1");
        // The HELD terminal waits inside its transaction on another thread while INQ1 runs, and
        // each send must be counted under its own transaction id.
        overlap(daemon, "CICSA", "HELD", null, new Callable<Object>() {
            public Object call() throws Exception {
                held.send();
                return null;
            }
        }, new Callable<Object>() {
            public Object call() throws Exception {
                terminal.send();
                return null;
            }
        });
        assertEquals(1, value("CTG Client|Client_to_Server_Details|CICSA|HELD:Aggregate Request Count"));
        assertEquals(1, value("CTG Client|Client_to_Server_Details|CICSA|INQ1:Aggregate Request Count"));
    }

    @Test
    public void clearKeyInvocationsAreCounted() throws Exception {
        terminal.getScreen().field(1).setText("INQ1");
        terminal.send();
        // Only this second send with the clear AID counts, so the total is 1 and the INQ1 send is
        // not included.
        terminal.getScreen().setAID(AID.clear);
        terminal.send();
        assertEquals(1, value(BASE + ":Clear Key Invocations Aggregate Count"));
    }

    @Test
    public void failedTransactionsAreTerminalErrors() throws Exception {
        // NONE is not defined on the daemon, so the send throws IOException, which is counted as a
        // terminal error and as an error of that transaction.
        terminal.getScreen().field(1).setText("NONE");
        try {
            terminal.send();
            fail("an unknown transaction ran");
        } catch (IOException expected) {
            // counted below
        }
        assertEquals(1, value(BASE + ":Aggregate Terminal Errors"));
        assertEquals(1, value("CTG Client|Client_to_Server_Details|CICSA|NONE:Aggregate Errors"));
        assertEquals(1, value("CTG Client|Client_to_Server_Details|CICSA|NONE:Errors Per Interval"));
    }
}
