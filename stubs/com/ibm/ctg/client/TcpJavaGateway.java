/* Stand-in for IBM CICS Transaction Gateway (see README): a client's connection to a Gateway daemon. The daemon
   runs in the same process: the stand-in has no network. */
package com.ibm.ctg.client;

import com.ibm.ctg.server.ConnectionManager;
import com.ibm.ctg.server.GatewayDaemon;
import com.wily.introscope.agent.trace.TracedCall;

import java.io.IOException;

public class TcpJavaGateway {

    private final GatewayDaemon daemon;
    private ConnectionManager connection;

    public TcpJavaGateway(GatewayDaemon daemon) {
        this.daemon = daemon;
    }

    public void open() {
        TracedCall call = TracedCall.enter(this, "open", "()V");
        try {
            connection = daemon.connect();
        } catch (Throwable t) {
            call.thrown(t);
            throw t;
        } finally {
            call.exit();
        }
    }

    public void close() {
        TracedCall call = TracedCall.enter(this, "close", "()V");
        try {
            connection.release();
            connection = null;
        } catch (Throwable t) {
            call.thrown(t);
            throw t;
        } finally {
            call.exit();
        }
    }

    /** Runs the request in the Gateway daemon; returns its return code, negative for an ECI error. */
    public int flow(GatewayRequest request) throws IOException {
        TracedCall call = TracedCall.enter(this, "flow", "(Lcom/ibm/ctg/client/GatewayRequest;)I", request);
        try {
            if (connection == null) {
                throw new IOException("The gateway is not open");
            }
            return call.returned(daemon.flow(request));
        } catch (Throwable t) {
            call.thrown(t);
            throw t;
        } finally {
            call.exit();
        }
    }
}
