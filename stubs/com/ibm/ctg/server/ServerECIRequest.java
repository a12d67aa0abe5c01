/* Stand-in for IBM CICS Transaction Gateway (see README): an ECI request as the Gateway daemon runs it: over EXCI,
   or over IPIC for an IPIC server. It gets the data a client sent and hands the reply back. */
package com.ibm.ctg.server;

import com.ibm.ctg.client.ECIRequest;
import com.wily.introscope.agent.trace.TracedCall;

import java.util.Arrays;

public class ServerECIRequest extends ECIRequest {

    private final GatewayDaemon daemon;
    /** The field the Introscope agent injects into the classes it instruments, to carry a transaction's context. */
    private String __Wily_txnContext;

    public ServerECIRequest(GatewayDaemon daemon, String server, String program, byte[] commarea) {
        super(server, program, commarea);
        this.daemon = daemon;
    }

    /** The request as it arrives from the client: the COMMAREA's outbound bytes, zeros after them. */
    ServerECIRequest(GatewayDaemon daemon, ECIRequest client) {
        this.daemon = daemon;
        Server = client.Server;
        Program = client.Program;
        Transid = client.Transid;
        Userid = client.Userid;
        Extend_Mode = client.Extend_Mode;
        setChannel(client.getChannel());
        if (client.Commarea != null) {
            Commarea = Arrays.copyOf(client.Commarea, client.Commarea_Length);
            Commarea_Length = client.Commarea_Length;
            Arrays.fill(Commarea, Math.min(client.getCommareaOutboundLength(), Commarea_Length), Commarea_Length, (byte) 0);
        }
    }

    public void executeECI() {
        TracedCall call = TracedCall.enter(this, "executeECI", "()V");
        try {
            if (daemon.isIpic(Server)) {
                executeISC();
            } else {
                Cics_Rc = daemon.link(Server, Program, Commarea, getChannel());
            }
        } catch (Throwable t) {
            call.thrown(t);
            throw t;
        } finally {
            call.exit();
        }
    }

    public void executeISC() {
        TracedCall call = TracedCall.enter(this, "executeISC", "()V");
        try {
            Cics_Rc = new ISCECIRequest(daemon, Server, Program, Commarea, getChannel()).execute();
        } catch (Throwable t) {
            call.thrown(t);
            throw t;
        } finally {
            call.exit();
        }
    }

    void replyTo(ECIRequest client) {
        if (Commarea != null) {
            System.arraycopy(Commarea, 0, client.Commarea, 0, Math.min(Commarea.length, client.Commarea.length));
        }
        client.Cics_Rc = Cics_Rc;
    }
}
