/* Stand-in for IBM CICS Transaction Gateway (see README): an EPI terminal of a CICS server, driven through a gateway. */
package com.ibm.ctg.epi;

import com.ibm.ctg.client.EPIRequest;
import com.ibm.ctg.client.TcpJavaGateway;
import com.wily.introscope.agent.trace.TracedCall;

import java.io.IOException;

public class Terminal {

    private final TcpJavaGateway gateway;
    private final String server;
    private final Screen screen = new Screen();
    private String transId;

    public Terminal(TcpJavaGateway gateway, String server) {
        this.gateway = gateway;
        this.server = server;
    }

    /** Installs the terminal in its CICS server. */
    public void connect() throws IOException {
        TracedCall call = TracedCall.enter(this, "connect", "()V");
        try {
            flow(new EPIRequest(server, EPIRequest.EPI_ADD_TERMINAL, null, null));
        } catch (Throwable t) {
            call.thrown(t);
            throw t;
        } finally {
            call.exit();
        }
    }

    /** Sends the screen with its attention key, starting the transaction; the reply comes back on the screen. */
    public void send() throws IOException {
        TracedCall call = TracedCall.enter(this, "send", "()V");
        try {
            EPIRequest request = new EPIRequest(server, EPIRequest.EPI_START_TRAN, transId, screen.toDataStream());
            flow(request);
            screen.read(request.data);
        } catch (Throwable t) {
            call.thrown(t);
            throw t;
        } finally {
            call.exit();
        }
    }

    private void flow(EPIRequest request) throws IOException {
        if (gateway.flow(request) != EPIRequest.EPI_NORMAL) {
            throw new IOException(request.getCicsRcString());
        }
    }

    public String getServerName() {
        return server;
    }

    public String getTransID() {
        return transId;
    }

    public void setTransID(String transId) {
        this.transId = transId;
    }

    public Screen getScreen() {
        return screen;
    }
}
