/* Stand-in for IBM CICS Transaction Gateway (see README): the JCA (CICS ECI resource adapter) interaction, which
   flows its ECI request through the gateway. */
package com.ibm.connector2.cics;

import com.ibm.ctg.client.ECIRequest;
import com.ibm.ctg.client.TcpJavaGateway;
import com.wily.introscope.agent.trace.TracedCall;

import java.io.IOException;

public class ECIInteraction {

    private final TcpJavaGateway gateway;

    public ECIInteraction(TcpJavaGateway gateway) {
        this.gateway = gateway;
    }

    public int execute(ECIRequest request) throws IOException {
        TracedCall call = TracedCall.enter(this, "execute", "(Lcom/ibm/ctg/client/ECIRequest;)I", request);
        try {
            return call.returned(gateway.flow(request));
        } catch (Throwable t) {
            call.thrown(t);
            throw t;
        } finally {
            call.exit();
        }
    }
}
