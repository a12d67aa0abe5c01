/* Stand-in for IBM CICS Transaction Gateway (see README): a container of a channel, holding its data. */
package com.ibm.ctg.client;

public class Container {

    private final String name;
    private final byte[] data;

    Container(String name, byte[] data) {
        this.name = name;
        this.data = data;
    }

    public String getName() {
        return name;
    }

    public byte[] getData() {
        return data;
    }

    public int size() {
        return data.length;
    }
}
