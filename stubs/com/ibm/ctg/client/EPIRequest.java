/* Stand-in for IBM CICS Transaction Gateway (see README): an EPI call, acting on a CICS terminal. */
package com.ibm.ctg.client;

/**
 * Holds an EPI call in public fields; getCicsRcString names three codes and shows others
 * numerically.
 */
public class EPIRequest extends GatewayRequest {

    public static final int EPI_ADD_TERMINAL = 4;
    public static final int EPI_START_TRAN = 7;
    public static final int EPI_NORMAL = 0;
    public static final int EPI_ERR_FAILED = 3;
    public static final int EPI_ERR_SERVER_DOWN = 20;

    public String Server;
    public String Transid;
    public String userid;
    public int Call_Type;
    public int Cics_Rc;
    public byte[] data;

    public EPIRequest(String server, int callType, String transid, byte[] data) {
        Server = server;
        Call_Type = callType;
        Transid = transid;
        this.data = data;
    }

    public String getCicsRcString() {
        switch (Cics_Rc) {
        case EPI_NORMAL: return "EPI_NORMAL";
        case EPI_ERR_FAILED: return "EPI_ERR_FAILED";
        case EPI_ERR_SERVER_DOWN: return "EPI_ERR_SERVER_DOWN";
        default: return "EPI_ERR " + Cics_Rc;
        }
    }
}
