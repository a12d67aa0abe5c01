/* Stand-in for IBM CICS Transaction Gateway (see README): a terminal's 3270 screen: its attention key and fields.
   Sent, it is the AID byte, the cursor address and field 1 as one 80-column EBCDIC line; the reply fills field 1. */
package com.ibm.ctg.epi;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Screen {

    private static final Charset EBCDIC = Charset.forName("Cp037");
    private static final int LINE = 80;

    private AID aid = AID.enter;
    private final List<Field> fields = new ArrayList<Field>();

    public AID getAID() {
        return aid;
    }

    public void setAID(AID aid) {
        this.aid = aid;
    }

    /** The field of that number, counting from 1. */
    public Field field(int index) {
        while (fields.size() < index) {
            fields.add(new Field());
        }
        return fields.get(index - 1);
    }

    byte[] toDataStream() {
        byte[] data = new byte[3 + LINE];
        Arrays.fill(data, (byte) 0x40);
        data[0] = aid.getCode();
        byte[] text = field(1).getText().getBytes(EBCDIC);
        System.arraycopy(text, 0, data, 3, Math.min(text.length, LINE));
        return data;
    }

    void read(byte[] data) {
        if (data != null && data.length > 3) {
            field(1).setText(new String(data, 3, data.length - 3, EBCDIC).trim());
        }
    }
}
