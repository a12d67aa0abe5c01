/* Stand-in for IBM CICS Transaction Gateway (see README): an ECI call flowed to CICS over an IPIC connection. */
package com.ibm.ctg.server;

import com.ibm.ctg.client.Channel;
import com.wily.introscope.agent.trace.TracedCall;

public class ISCECIRequest {

    private final GatewayDaemon daemon;
    private final String server;
    private final String program;
    private final byte[] commarea;
    private final Channel channel;

    ISCECIRequest(GatewayDaemon daemon, String server, String program, byte[] commarea, Channel channel) {
        this.daemon = daemon;
        this.server = server;
        this.program = program;
        this.commarea = commarea;
        this.channel = channel;
    }

    public String getProgram() {
        return program;
    }

    public Channel getChannel() {
        return channel;
    }

    /** Runs the program in CICS: the ECI return code. */
    public int execute() {
        TracedCall call = TracedCall.enter(this, "execute", "()I");
        try {
            return call.returned(daemon.link(server, program, commarea, channel));
        } catch (Throwable t) {
            call.thrown(t);
            throw t;
        } finally {
            call.exit();
        }
    }
}
