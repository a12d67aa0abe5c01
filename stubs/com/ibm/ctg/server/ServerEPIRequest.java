/* Stand-in for IBM CICS Transaction Gateway (see README): an EPI request as the Gateway daemon runs it. A START_TRAN
   runs the transaction named by Transid, or by the 3270 data (an AID byte, a 2-byte cursor address, then the EBCDIC
   text); the CLEAR key only clears the screen. The transaction works on a copy of the data: the reply screen. */
package com.ibm.ctg.server;

import com.ibm.ctg.client.ECIRequest;
import com.ibm.ctg.client.EPIRequest;
import com.wily.introscope.agent.trace.TracedCall;

import java.nio.charset.Charset;
import java.util.Arrays;

public class ServerEPIRequest extends EPIRequest {

    private static final byte AID_CLEAR = 0x6D;

    private final GatewayDaemon daemon;
    private byte[] reply;

    public ServerEPIRequest(GatewayDaemon daemon, String server, int callType, String transid, byte[] data) {
        super(server, callType, transid, data);
        this.daemon = daemon;
    }

    public boolean execute() {
        TracedCall call = TracedCall.enter(this, "execute", "()Z");
        try {
            Cics_Rc = run();
            return call.returned(Cics_Rc == EPI_NORMAL);
        } catch (Throwable t) {
            call.thrown(t);
            throw t;
        } finally {
            call.exit();
        }
    }

    private int run() {
        if (!daemon.isDefined(Server)) {
            return EPI_ERR_SERVER_DOWN;
        }
        if (Call_Type != EPI_START_TRAN) {
            return EPI_NORMAL;
        }
        reply = data == null ? new byte[0] : data.clone();
        if (reply.length > 0 && reply[0] == AID_CLEAR) {
            Arrays.fill(reply, 1, reply.length, (byte) 0x40);
            return EPI_NORMAL;
        }
        String tranid = Transid;
        if (tranid == null && reply.length > 3) {
            tranid = new String(reply, 3, Math.min(4, reply.length - 3), Charset.forName("Cp037")).trim();
        }
        return daemon.link(Server, tranid, reply, null) == ECIRequest.ECI_NO_ERROR ? EPI_NORMAL : EPI_ERR_FAILED;
    }

    byte[] getReply() {
        return reply;
    }
}
