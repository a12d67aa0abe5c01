/*
 * Feeds ECI, IPIC and EPI requests straight into the daemon and checks the server-side metrics,
 * error counts, frontend names and correlation data. The overlap tests hold one request inside a
 * program while another runs, to check that concurrent requests keep their own names. Each test
 * starts its own agent, some with extra settings, on a daemon built by CtgTestSupport.
 */
package com.ca.apm.agent.extension.ctg.tracer.server;

import com.ca.apm.agent.extension.zos.tools.DebugController;
import com.ibm.ctg.client.Channel;
import com.ibm.ctg.client.ECIRequest;
import com.ibm.ctg.client.EPIRequest;
import com.ibm.ctg.server.CicsProgram;
import com.ibm.ctg.server.GatewayDaemon;
import com.ibm.ctg.server.ManagedResources;
import com.ibm.ctg.server.ServerECIRequest;
import com.ibm.ctg.server.ServerEPIRequest;
import com.wily.introscope.agent.enterprise.EnterpriseAgent;
import org.junit.Test;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.Callable;

import static com.ca.apm.agent.extension.ctg.CtgTestSupport.commarea;
import static com.ca.apm.agent.extension.ctg.CtgTestSupport.daemon;
import static com.ca.apm.agent.extension.ctg.CtgTestSupport.ebcdic;
import static com.ca.apm.agent.extension.ctg.CtgTestSupport.event;
import static com.ca.apm.agent.extension.ctg.CtgTestSupport.metric;
import static com.ca.apm.agent.extension.ctg.CtgTestSupport.overlap;
import static com.ca.apm.agent.extension.ctg.CtgTestSupport.startAgent;
import static com.ca.apm.agent.extension.ctg.CtgTestSupport.value;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The Gateway daemon's tracers, on requests arriving at the daemon. */
public class GatewayDaemonTest {

    private static final String ECI_IPIC = "CTG Server|CTG_to_CICS_ECI_IPIC";
    private static final String SERVERS = "CTG Server|CTG_Global_Statistics|Individual_Servers|";
    private static final String DAEMON = "CTG Server|CTG_Global_Statistics|Gateway Daemon:";

    private final GatewayDaemon daemon = daemon();

    @Test
    public void eciRequestsAreCountedWithTheirScaledCommareaLength() throws Exception {
        // With the debug switch on and a scale of 2, the 64-byte COMMAREA is reported as 128 bytes
        // for both request data and reply data.
        startAgent("zos.qa.debug.enable=true", "zos.qa.ctg.commarea.scale=2");
        new ServerECIRequest(daemon, "CICSA", "ACCTINQ", commarea("ORDER-1")).executeECI();
        assertEquals(1, value(ECI_IPIC + "|CICSA|ACCTINQ:Aggregate Program Count ECI"));
        assertEquals(128, value(ECI_IPIC + "|CICSA|ACCTINQ:CommArea Aggregate Request Data"));
        assertEquals(128, value(SERVERS + "CICSA:CommArea Aggregate Reply Data"));
        assertEquals(1, value(ECI_IPIC + ":Program Invocations Per Interval"));
        assertEquals(1, value("Frontends|Apps|CTG Server|CICSA|ACCTINQ:Responses Per Interval"));
    }

    @Test
    public void ipicRequestsCountTheirContainers() throws Exception {
        startAgent();
        Channel channel = new Channel("ORDERCH");
        // The caller's container holds 8 bytes and the program adds STATUS with 8 more, so the
        // server total is 16. The IPIC call leaves no ECI program count.
        channel.createContainer("ORDER", "4711 x 2");
        ServerECIRequest request = new ServerECIRequest(daemon, "CICSB", "ORDERS", (byte[]) null);
        request.setChannel(channel);
        request.executeECI();
        assertEquals(1, value(ECI_IPIC + "|CICSB|ORDERS:Aggregate Program Count IPIC"));
        assertNull(metric(ECI_IPIC + "|CICSB|ORDERS:Aggregate Program Count ECI"));
        String container = ECI_IPIC + "|CICSB|ORDERS|Channel ORDERCH|Container ";
        assertEquals(8, value(container + "ORDER:Container Aggregate Bytes Sent/Received"));
        assertEquals(1, value(container + "STATUS:Container Aggregate Invocations Count"));
        assertEquals(16, value(SERVERS + "CICSB:Container Aggregate Bytes Sent/Received"));
    }

    @Test
    public void eciRequestAfterAStandAloneIpicCallIsCounted() throws Exception {
        startAgent();
        ServerECIRequest ipic = new ServerECIRequest(daemon, "CICSB", "ORDERS", (byte[]) null);
        ipic.setChannel(new Channel("ORDERCH"));
        // A stand-alone ISC call with a channel runs first, and the ECI call after it must still
        // be counted as ECI.
        ipic.executeISC();
        new ServerECIRequest(daemon, "CICSA", "ACCTINQ", commarea("ORDER-1")).executeECI();
        assertEquals(1, value(ECI_IPIC + "|CICSB|ORDERS:Aggregate Program Count IPIC"));
        assertEquals(1, value(ECI_IPIC + "|CICSA|ACCTINQ:Aggregate Program Count ECI"));
    }

    @Test
    public void overlappingRequestsKeepTheirOwnNames() throws Exception {
        EnterpriseAgent agent = startAgent();
        CicsProgram abend = new CicsProgram() {
            public void run(byte[] commarea, Channel channel) {
                throw new IllegalStateException("ASRA");
            }
        };
        // After the release, the held program throws, so it fails with an abend, while the
        // overlapping call to CICSX fails at once with an unknown server.
        overlap(daemon, "CICSA", "HELD", abend, execute(new ServerECIRequest(daemon, "CICSA", "HELD", commarea("ORDER-1"))),
                execute(new ServerECIRequest(daemon, "CICSX", "ACCTINQ", commarea("ORDER-2"))));
        // The unknown-server error is listed first because the overlapping call ends before the
        // held one is let go.
        assertEquals(Arrays.asList(
                "Program invoke error: -22  ECI_ERR_UNKNOWN_SERVER  Program=ACCTINQ  Gateway=CICSX",
                "Program invoke error: -7  ECI_ERR_TRANSACTION_ABEND  Program=HELD  Gateway=CICSA"), agent.getErrors());

        ServerECIRequest held = new ServerECIRequest(daemon, "CICSB", "HELD", (byte[]) null);
        held.setChannel(new Channel("HELDCH"));
        held.getChannel().createContainer("ITEM", "4711");
        ServerECIRequest orders = new ServerECIRequest(daemon, "CICSB", "ORDERS", (byte[]) null);
        orders.setChannel(new Channel("ORDERCH"));
        // Each channel's containers are counted under its own program and channel, with ITEM under
        // HELD and STATUS under ORDERS.
        overlap(daemon, "CICSB", "HELD", null, execute(held), execute(orders));
        assertEquals(1, value(ECI_IPIC + "|CICSB|HELD|Channel HELDCH|Container ITEM:Container Aggregate Invocations Count"));
        assertEquals(1, value(ECI_IPIC + "|CICSB|ORDERS|Channel ORDERCH|Container STATUS:Container Aggregate Invocations Count"));

        // The EPI pair is the same pattern, and each START_TRAN must be counted under its own
        // transaction id.
        overlap(daemon, "CICSA", "HELD", null, new Callable<Object>() {
            public Object call() {
                return new ServerEPIRequest(daemon, "CICSA", EPIRequest.EPI_START_TRAN, "HELD", new byte[0]).execute();
            }
        }, new Callable<Object>() {
            public Object call() {
                return new ServerEPIRequest(daemon, "CICSA", EPIRequest.EPI_START_TRAN, "INQ1", new byte[0]).execute();
            }
        });
        assertEquals(1, value("Backends|CTG_to_CICS_EPI|CICSA|HELD:Aggregate Transaction Count"));
        assertEquals(1, value("Backends|CTG_to_CICS_EPI|CICSA|INQ1:Aggregate Transaction Count"));
    }

    /**
     * Wraps an executeECI so overlap can run it on its own thread or inline.
     */
    private static Callable<Object> execute(final ServerECIRequest request) {
        return new Callable<Object>() {
            public Object call() {
                request.executeECI();
                return null;
            }
        };
    }

    @Test
    public void cicsErrorCodesAreCountedUnderTheirErrorMetrics() throws Exception {
        EnterpriseAgent agent = startAgent();
        daemon.defineProgram("CICSA", "ABEND", new CicsProgram() {
            public void run(byte[] commarea, Channel channel) {
                throw new IllegalStateException("ASRA");
            }
        });
        new ServerECIRequest(daemon, "CICSX", "ACCTINQ", commarea("ORDER-1")).executeECI();
        new ServerECIRequest(daemon, "CICSA", "ABEND", commarea("ORDER-2")).executeECI();
        // A program that is not defined on CICSB comes back as a transaction abend, just as the
        // throwing ABEND program does.
        ServerECIRequest ipic = new ServerECIRequest(daemon, "CICSB", "MISSING", (byte[]) null);
        ipic.setChannel(new Channel("ORDERCH"));
        ipic.executeECI();
        assertEquals(1, value(DAEMON + "Unrecognized CICS Server Name Errors ERR_UNKNOWN_SERVER"));
        assertEquals(1, value(ECI_IPIC + "|CICSX|ACCTINQ:Aggregate Errors ECI_ERR_UNKNOWN_SERVER"));
        // ABEND and MISSING give 2 abends, and together with the unknown server the program errors
        // add up to 3.
        assertEquals(2, value(DAEMON + "Transaction Abend Errors ERR_TRANSACTION_ABEND"));
        assertEquals(1, value(ECI_IPIC + "|CICSA|ABEND:Errors Per Interval"));
        assertEquals(3, value(ECI_IPIC + ":Program Aggregate Errors"));
        assertEquals(Arrays.asList(
                "Program invoke error: -22  ECI_ERR_UNKNOWN_SERVER  Program=ACCTINQ  Gateway=CICSX",
                "Program invoke error: -7  ECI_ERR_TRANSACTION_ABEND  Program=ABEND  Gateway=CICSA",
                "Program invoke error: -7  ECI_ERR_TRANSACTION_ABEND  Program=MISSING  Gateway=CICSB"), agent.getErrors());
    }

    @Test
    public void frontendContinuesTheCorrelationIdFoundInTheChannel() throws Exception {
        startAgent();
        Channel channel = new Channel("CorIdChannel");
        // The 32-character CorrelationId container becomes the request's transaction context,
        // which is read through reflection from the private field the tracer adds.
        channel.createContainer("CorrelationId", "0123456789ABCDEF0123456789ABCDEF".getBytes());
        ServerECIRequest request = new ServerECIRequest(daemon, "CICSA", "ACCTINQ", commarea("ORDER-1"));
        request.setChannel(channel);
        request.executeECI();
        Field context = ServerECIRequest.class.getDeclaredField("__Wily_txnContext");
        context.setAccessible(true);
        assertEquals("0123456789ABCDEF0123456789ABCDEF", context.get(request));
        assertEquals("0123456789ABCDEF0123456789ABCDEF",
                event("Frontends|Apps|CTG Server|CICSA|ACCTINQ").getParameters().get("CorrelationId"));
        // The tracer does not leave the channel on the request after the call.
        assertNull(request.getChannel());
    }

    @Test
    public void illegalCharactersInServerAndProgramNamesAreReplaced() throws Exception {
        startAgent();
        new ServerECIRequest(daemon, "CICS|A:1", "PROG:1", commarea("ORDER-1")).executeECI();
        // A pipe in a name becomes an underscore and a colon becomes a hyphen, so CICS|A:1 and
        // PROG:1 are reported as CICS_A-1 and PROG-1.
        assertEquals(1, value("Frontends|Apps|CTG Server|CICS_A-1|PROG-1:Responses Per Interval"));
    }

    @Test
    public void managedResourcesKeepTheActiveCount() throws Exception {
        startAgent();
        ManagedResources resources = daemon.getManagedResources();
        new ServerECIRequest(daemon, "CICSA", "ACCTINQ", commarea("ORDER-1")).executeECI();
        // A finished request leaves the active count at 0. Two starts and one end then give 1.
        assertEquals(0, value(DAEMON + "Active Physical Connections"));
        resources.physicalWorkStarted();
        resources.physicalWorkStarted();
        resources.physicalWorkEnded();
        assertEquals(1, value(DAEMON + "Active Physical Connections"));
    }

    @Test
    public void epiTransactionsAreReportedUnderGatewayAndTransactionId() throws Exception {
        EnterpriseAgent agent = startAgent();
        CicsProgram transaction = new CicsProgram() {
            public void run(byte[] screen, Channel channel) {
            }
        };
        daemon.defineProgram("CICSA", "#IQ2", transaction);
        daemon.defineProgram("CICSA", "INQ3", transaction);
        epi(EPIRequest.EPI_ADD_TERMINAL, null, null);
        // The transaction id is read from bytes 3-6 of the 3270 data, and no component stays open
        // afterwards.
        epi(EPIRequest.EPI_START_TRAN, null, screen(0x7D, "INQ1"));
        assertTrue(agent.IAgent_getComponentTracer().getComponentNames().isEmpty());
        epi(EPIRequest.EPI_ADD_TERMINAL, null, null);
        epi(EPIRequest.EPI_START_TRAN, null, screen(0xF1, "#IQ2"));
        // Here the transaction id is given in the request itself and no screen data is sent.
        epi(EPIRequest.EPI_START_TRAN, "INQ3", new byte[0]);
        assertTrue(agent.IAgent_getComponentTracer().getComponentNames().isEmpty());

        String epi = "Backends|CTG_to_CICS_EPI";
        for (String tranid : new String[] { "INQ1", "#IQ2", "INQ3" }) {
            assertEquals(1, value(epi + "|CICSA|" + tranid + ":Aggregate Transaction Count"));
            assertEquals(1, value(epi + "|CICSA|" + tranid + ":Responses Per Interval"));
        }
        assertEquals(3, value(epi + ":Transaction Aggregate Count"));
        // Three transactions ran on two added terminals, and the service aggregate is expected to
        // be 2.
        assertEquals(2, value(epi + ":Service Aggregate Count"));
        assertNull(metric(epi + ":Transaction Aggregate Errors"));

        epi(EPIRequest.EPI_ADD_TERMINAL, null, null);
        // Attention byte 0x6D with a blank transaction id is counted as a clear-key invocation.
        epi(EPIRequest.EPI_START_TRAN, null, screen(0x6D, "    "));
        assertEquals(1, value(epi + ":Clear Key Invocations Aggregate Count"));
    }

    private void epi(int callType, String transid, byte[] data) {
        new ServerEPIRequest(daemon, "CICSA", callType, transid, data).execute();
    }

    /** 7 bytes of 3270 data: the attention key, the cursor address, and a transaction id in EBCDIC. */
    private static byte[] screen(int aid, String tranid) {
        // The transaction id must be at least 4 characters, or the arraycopy below throws. Only
        // its first 4 characters are used.
        byte[] data = { (byte) aid, 0x40, 0x40, 0, 0, 0, 0 };
        System.arraycopy(ebcdic(tranid), 0, data, 3, 4);
        return data;
    }

    @Test
    public void serverCorrelationIdGoesIntoTheTransactionTraceFlippedOrNot() throws Exception {
        startAgent();
        new ServerECIRequest(daemon, "CICSA", "ACCTINQ", commarea("ORDER-2026-00042")).executeECI();
        Map<String, String> parameters = event("Frontends|CTG Server|CTG_to_CICS_ECI_IPIC_Trace|CICSA|ACCTINQ").getParameters();
        assertEquals("ORDER_2026_00042", parameters.get("CorUserCorrelationID"));

        // With parmsflip set, name and value trade places: the key becomes Cor plus the id, and no
        // CorUserCorrelationID key is left.
        startAgent("introscope.agent.ctg.trantracer.corrid.parmsflip=true");
        new ServerECIRequest(daemon, "CICSA", "ACCTINQ", commarea("ORDER-2026-00042")).executeECI();
        parameters = event("Frontends|CTG Server|CTG_to_CICS_ECI_IPIC_Trace|CICSA|ACCTINQ").getParameters();
        assertEquals("CorUserCorrelationID", parameters.get("CorORDER_2026_00042"));
        assertFalse(parameters.containsKey("CorUserCorrelationID"));
    }

    @Test
    public void unrecognizedDebugSettingsFallBackToTheirDefaults() throws Exception {
        DebugController debugger = new DebugController(
                startAgent("zos.qa.debug.enable=yes", "zos.qa.debug.level=loud", "zos.qa.ctg.commarea.scale=many"));
        // Only the value true turns debugging on. A scale that is not a number, or that is 0,
        // falls back to 1.
        assertFalse(debugger.enabled());
        assertEquals(1, debugger.commareaScale());
        assertEquals(1, new DebugController(startAgent("zos.qa.ctg.commarea.scale=0")).commareaScale());
    }
}
