/*
 * Flows ECI and EPI requests to PEEK programs that record what reached CICS. The tests check how
 * the GUID is put into the COMMAREA or channel for the call and taken out again afterwards, so the
 * caller sees only its own data and the reply. The seen list gathers, in order, a copy of each
 * COMMAREA as sent or the names of each channel's containers.
 */
package com.ca.apm.agent.extension.ctg.tracer.eci;

import com.ibm.ctg.client.Channel;
import com.ibm.ctg.client.Container;
import com.ibm.ctg.client.ECIRequest;
import com.ibm.ctg.client.TcpJavaGateway;
import com.ibm.ctg.epi.Terminal;
import com.ibm.ctg.server.CicsProgram;
import com.ibm.ctg.server.GatewayDaemon;
import org.junit.Before;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.ca.apm.agent.extension.ctg.CtgTestSupport.EBCDIC;
import static com.ca.apm.agent.extension.ctg.CtgTestSupport.commarea;
import static com.ca.apm.agent.extension.ctg.CtgTestSupport.daemon;
import static com.ca.apm.agent.extension.ctg.CtgTestSupport.ebcdic;
import static com.ca.apm.agent.extension.ctg.CtgTestSupport.event;
import static com.ca.apm.agent.extension.ctg.CtgTestSupport.startAgent;
import static com.ca.apm.agent.extension.ctg.CtgTestSupport.value;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** The backend call and its correlation: JavaGatewayFlowTracer, JavaGatewayFlowPerThreadTracer, JavaGatewayNameFormatter. */
public class BackendFlowTest {

    /**
     * Filled by the PEEK programs during a call: byte arrays from CICSA, container names from
     * CICSB.
     */
    private final List<Object> seen = new ArrayList<Object>();
    private TcpJavaGateway gateway;

    @Before
    public void startAgentAndGateway() throws Exception {
        startAgent();
        GatewayDaemon daemon = daemon();
        daemon.defineProgram("CICSA", "PEEK", new CicsProgram() {
            public void run(byte[] commarea, Channel channel) {
                // The copy is taken before the reply is written, so it holds exactly the bytes
                // sent, tracer region included.
                seen.add(commarea.clone());
                System.arraycopy(ebcdic("REPLY"), 0, commarea, 20, 5);
            }
        });
        daemon.defineProgram("CICSB", "PEEK", new CicsProgram() {
            public void run(byte[] commarea, Channel channel) {
                for (Container container : channel.getContainers()) {
                    seen.add(container.getName());
                }
            }
        });
        gateway = new TcpJavaGateway(daemon);
        gateway.open();
    }

    @Test
    public void commareaCarriesTheGuidDuringTheCallAndIsRestoredByteForByte() throws Exception {
        // The array is 160 bytes but Commarea_Length is 64 and the outbound length is 40, so the
        // tracer must work from the declared length and give all three values back unchanged.
        byte[] commarea = Arrays.copyOf(commarea("ORDER-1"), 160);
        ECIRequest request = new ECIRequest("CICSA", "PEEK", commarea);
        request.Commarea_Length = 64;
        request.setCommareaOutboundLength(40);
        gateway.flow(request);

        byte[] sent = (byte[]) seen.get(0);
        // 64 + 81 = 145 bytes went out. The 81-byte region opens and closes with the marker, at 64
        // and at 64 + 73 = 137, and the 32-character GUID sits right after the first marker, from
        // 72 to 103.
        assertEquals(64 + 81, sent.length);
        assertEquals("#CA/WILY", new String(sent, 64, 8, EBCDIC));
        assertEquals("#CA/WILY", new String(sent, 64 + 73, 8, EBCDIC));
        String guid = new String(sent, 72, 32, EBCDIC);
        // The backend event records the same GUID that was sent, as a Cor-prefixed parameter name.
        assertEquals("IScopeCTGID", event("Backends|CICS ECI|CICSA|PEEK").getParameters().get("Cor" + guid));

        byte[] expected = Arrays.copyOf(commarea("ORDER-1"), 160);
        System.arraycopy(ebcdic("REPLY"), 0, expected, 20, 5);
        // After the call the caller's own array is back in the request, with the reply at bytes
        // 20-24 and the unused 64-159 tail left as it was.
        assertSame(commarea, request.Commarea);
        assertArrayEquals(expected, commarea);
        assertEquals(64, request.Commarea_Length);
        assertEquals(40, request.getCommareaOutboundLength());
        assertEquals(1, value("Backends|CICS ECI|CICSA|PEEK:Responses Per Interval"));
    }

    @Test
    public void commareaAmendedInPlaceKeepsTheBytesBeyondTheTracerRegion() throws Exception {
        // Bytes 64-159 are filled with Z beyond the declared length of 64. The sent copy still
        // shows 1:1 padded to 32 characters at 64 + 40 = 104, right after the GUID.
        byte[] dynamic = Arrays.copyOf(commarea("ORDER-1"), 160);
        Arrays.fill(dynamic, 64, 160, (byte) 'Z');
        ECIRequest request = new ECIRequest("CICSA", "PEEK", dynamic);
        request.Commarea_Length = 64;
        gateway.flow(request);
        byte[] sent = (byte[]) seen.get(0);
        assertEquals("1:1" + String.format("%29s", ""), new String(sent, 64 + 40, 32, EBCDIC));

        // The 81-byte region is made of an 8-character marker, 64 spaces, a flag byte and the
        // marker again. It is placed at offset 16, so the declared length of 97 ends exactly where
        // the region ends.
        byte[] region = ebcdic("@CA/WILY" + String.format("%64s", "") + "0@CA/WILY");
        byte[] fixed = Arrays.copyOf(commarea("ORDER-2"), 160);
        System.arraycopy(region, 0, fixed, 16, region.length);
        Arrays.fill(fixed, 16 + region.length, 160, (byte) 'Z');
        request = new ECIRequest("CICSA", "PEEK", fixed);
        request.Commarea_Length = 16 + region.length;
        gateway.flow(request);
        sent = (byte[]) seen.get(1);
        // The sequence field is found at 16 + 40 = 56 inside the caller's region, and afterwards
        // bytes 97-159 of the caller's array are still all Z.
        assertEquals("1:1" + String.format("%29s", ""), new String(sent, 16 + 40, 32, EBCDIC));
        byte[] beyond = new byte[160 - 16 - region.length];
        Arrays.fill(beyond, (byte) 'Z');
        assertArrayEquals(beyond, Arrays.copyOfRange(fixed, 16 + region.length, 160));
    }

    @Test
    public void commareaGrownForTheGuidGivesTheReplyBackInTheCallersArray() throws Exception {
        byte[] commarea = commarea("ORDER-1");
        ECIRequest request = new ECIRequest("CICSA", "PEEK", commarea);
        // The 64-byte array has no spare room, so 145 bytes go out, yet the reply still lands in
        // the caller's own array and no channel is left on the request.
        gateway.flow(request);
        assertEquals(64 + 81, ((byte[]) seen.get(0)).length);
        byte[] expected = commarea("ORDER-1");
        System.arraycopy(ebcdic("REPLY"), 0, expected, 20, 5);
        assertEquals(64, request.Commarea_Length);
        assertSame(commarea, request.Commarea);
        assertArrayEquals(expected, commarea);
        assertNull(request.getChannel());
    }

    @Test
    public void commareaTooLargeForTheGuidIsSentAsItIs() throws Exception {
        // 32579 bytes plus the 81-byte region would be 32660, one past 32659, so the COMMAREA is
        // expected to go out at its own length.
        byte[] commarea = new byte[32659 - 81 + 1];
        gateway.flow(new ECIRequest("CICSA", "PEEK", commarea));
        assertEquals(commarea.length, ((byte[]) seen.get(0)).length);
    }

    @Test
    public void channelCarriesTheGuidDuringTheCallAndLosesItAfter() throws Exception {
        Channel channel = new Channel("ORDERCH");
        channel.createContainer("ORDER", "4711");
        gateway.flow(new ECIRequest("CICSB", "PEEK", channel));
        // The four tracer containers are added after the caller's ORDER container. Afterwards
        // every WILY_ container and the added CorrelationId are gone again, leaving the single
        // ORDER container.
        assertEquals(Arrays.asList("ORDER", "WILY_CTG_GUID", "WILY_SEQ_ID", "WILY_PROP_FLAG", "CorrelationId"), seen);
        for (Container container : channel.getContainers()) {
            assertFalse(container.getName(), container.getName().startsWith("WILY_"));
        }
        assertEquals("CTG Channel", event("Backends|CICS ECI|CICSB|PEEK").getParameters().get("Communication Method"));
        assertEquals(1, channel.getContainers().size());

        Channel guidGiven = new Channel("ORDERCH");
        guidGiven.createContainer("WILY_CTG_GUID", "0123456789ABCDEF0123456789ABCDEF");
        guidGiven.createContainer("CorrelationId", "upstream");
        gateway.flow(new ECIRequest("CICSB", "PEEK", guidGiven));
        // When the caller already supplies a GUID container and a CorrelationId, both are still
        // there after the call, so nothing the caller made is removed.
        assertEquals(2, guidGiven.getContainers().size());
    }

    @Test
    public void requestWithoutDataGetsAChannelForTheCallOnly() throws Exception {
        // A commit carries no COMMAREA and no channel. It runs on its own thread so the test can
        // set a context class loader there without touching the JUnit thread's.
        final ECIRequest commit = new ECIRequest();
        commit.Server = "CICSB";
        commit.Extend_Mode = JavaGatewayFlowPerThreadTracer.ECI_COMMIT;
        final ClassLoader applications = new ClassLoader(getClass().getClassLoader()) { };
        final List<Object> contextLoaders = new ArrayList<Object>();
        Thread caller = new Thread() {
            public void run() {
                setContextClassLoader(applications);
                try {
                    gateway.flow(commit);
                } catch (Exception e) {
                    // An exception goes into the same list, so the equality check below fails and
                    // shows it.
                    contextLoaders.add(e);
                }
                contextLoaders.add(getContextClassLoader());
            }
        };
        caller.start();
        caller.join();
        // Only the application loader is recorded, so the flow threw nothing and left the thread's
        // context loader as it found it.
        assertEquals(Arrays.<Object>asList(applications), contextLoaders);
        assertTrue(seen.isEmpty());
        // No PEEK program ran and no channel was left on the request, yet the commit is reported
        // as the ECI_COMMIT backend.
        assertNull(commit.getChannel());
        assertEquals(1, value("Backends|CICS ECI|CICSB|ECI_COMMIT:Responses Per Interval"));
    }

    @Test
    public void backendNamesOfListSystemsAndEpiRequests() throws Exception {
        ECIRequest list = new ECIRequest();
        list.Server = "CICSA";
        // A request with no program and a maxNumServers count is reported as LISTSYSTEMS.
        list.maxNumServers = 10;
        gateway.flow(list);
        Terminal terminal = new Terminal(gateway, "CICSA");
        terminal.connect();
        terminal.getScreen().field(1).setText("INQ1");
        terminal.send();
        // The terminal send is reported under the EPI backend with its transaction id, and its
        // trace event is marked with the EPI request type.
        assertEquals(1, value("Backends|CICS ECI|CICSA|LISTSYSTEMS:Responses Per Interval"));
        assertEquals(1, value("Backends|CICS EPI|CICSA|INQ1:Responses Per Interval"));
        assertEquals("EPI", event("Backends|CICS EPI|CICSA|INQ1").getParameters().get("CTG Request Type"));
    }
}
