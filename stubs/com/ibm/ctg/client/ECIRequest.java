/* Stand-in for IBM CICS Transaction Gateway (see README): a call of a CICS program, with a COMMAREA or a channel. */
package com.ibm.ctg.client;

public class ECIRequest extends GatewayRequest {

    public static final int ECI_NO_ERROR = 0;
    public static final int ECI_ERR_TRANSACTION_ABEND = -7;
    public static final int ECI_ERR_UNKNOWN_SERVER = -22;

    public String Server;
    public String Program;
    public String Transid;
    public String Userid;
    public byte[] Commarea;
    public int Commarea_Length;
    public int Extend_Mode;
    public int maxNumServers;
    public int Cics_Rc;
    private Channel channel;
    private int commareaOutboundLength = -1;

    public ECIRequest() {
    }

    public ECIRequest(String server, String program, byte[] commarea) {
        Server = server;
        Program = program;
        Commarea = commarea;
        Commarea_Length = commarea == null ? 0 : commarea.length;
    }

    public ECIRequest(String server, String program, Channel channel) {
        Server = server;
        Program = program;
        this.channel = channel;
    }

    public String getCicsRcString() {
        switch (Cics_Rc) {
        case ECI_NO_ERROR: return "ECI_NO_ERROR";
        case ECI_ERR_TRANSACTION_ABEND: return "ECI_ERR_TRANSACTION_ABEND";
        case ECI_ERR_UNKNOWN_SERVER: return "ECI_ERR_UNKNOWN_SERVER";
        default: return "ECI_ERR " + Cics_Rc;
        }
    }

    public Channel getChannel() {
        return channel;
    }

    public void setChannel(Channel channel) {
        this.channel = channel;
    }

    /** Whether only the first bytes of the COMMAREA go out to CICS. */
    public boolean isCommareaOutboundLength() {
        return commareaOutboundLength >= 0;
    }

    public int getCommareaOutboundLength() {
        return isCommareaOutboundLength() ? commareaOutboundLength : Commarea_Length;
    }

    public void setCommareaOutboundLength(int length) {
        commareaOutboundLength = length;
    }

    /** The COMMAREA bytes CICS sent back: all of them, when the call succeeded. */
    public int getCommareaInboundLength() {
        return Cics_Rc == ECI_NO_ERROR && Commarea != null ? Commarea_Length : 0;
    }
}
