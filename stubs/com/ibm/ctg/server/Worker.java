/* Stand-in for IBM CICS Transaction Gateway (see README): the daemon's thread running one client request as a
   ServerECIRequest or ServerEPIRequest, and handing the reply back to the client's request. */
package com.ibm.ctg.server;

import com.ibm.ctg.client.ECIRequest;
import com.ibm.ctg.client.EPIRequest;
import com.ibm.ctg.client.GatewayRequest;

public class Worker extends PoolThread {

    private final GatewayDaemon daemon;
    private final int id;
    private final GatewayRequest request;
    private int result;

    Worker(GatewayDaemon daemon, int id, GatewayRequest request) {
        this.daemon = daemon;
        this.id = id;
        this.request = request;
    }

    protected void work() {
        if (request instanceof ECIRequest) {
            ECIRequest client = (ECIRequest) request;
            ServerECIRequest server = new ServerECIRequest(daemon, client);
            server.executeECI();
            server.replyTo(client);
            result = client.Cics_Rc;
        } else {
            EPIRequest client = (EPIRequest) request;
            ServerEPIRequest server = new ServerEPIRequest(daemon, client.Server, client.Call_Type, client.Transid, client.data);
            server.execute();
            client.Cics_Rc = server.Cics_Rc;
            client.data = server.getReply();
            result = client.Cics_Rc;
        }
        release();
    }

    int getResult() {
        return result;
    }

    public String toString() {
        return "Worker-" + id;
    }
}
