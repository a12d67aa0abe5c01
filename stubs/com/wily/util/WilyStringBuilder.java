/* Stand-in for the Introscope agent (see README): a reusable string builder. */
package com.wily.util;

public final class WilyStringBuilder {

    private final StringBuilder fBuilder = new StringBuilder();

    public void setString(String text) {
        fBuilder.setLength(0);
        fBuilder.append(text);
    }

    public int indexOf(char[] chars) {
        return fBuilder.indexOf(new String(chars));
    }

    public WilyStringBuilder replace(int start, int end, String replacement) {
        fBuilder.replace(start, end, replacement);
        return this;
    }

    public String toString() {
        return fBuilder.toString();
    }
}
