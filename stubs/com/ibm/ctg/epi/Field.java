/* Stand-in for IBM CICS Transaction Gateway (see README): a field of a 3270 screen. */
package com.ibm.ctg.epi;

public class Field {

    private String text = "";

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }
}
