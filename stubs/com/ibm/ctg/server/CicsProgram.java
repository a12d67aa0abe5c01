/* Stand-in for IBM CICS Transaction Gateway (see README): a CICS program, or an EPI transaction, that a CICS server
   defined in the GatewayDaemon stand-in runs. It works on its COMMAREA (or screen) in place; throwing abends it. */
package com.ibm.ctg.server;

import com.ibm.ctg.client.Channel;

public interface CicsProgram {
    void run(byte[] data, Channel channel) throws Exception;
}
