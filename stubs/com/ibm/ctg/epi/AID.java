/* Stand-in for IBM CICS Transaction Gateway (see README): the 3270 attention keys, with their AID bytes. */
package com.ibm.ctg.epi;

public enum AID {
    enter(0x7D), clear(0x6D);

    private final byte code;

    AID(int code) {
        this.code = (byte) code;
    }

    byte getCode() {
        return code;
    }
}
