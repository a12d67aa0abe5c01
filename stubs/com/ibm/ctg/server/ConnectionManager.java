/* Stand-in for IBM CICS Transaction Gateway (see README): the daemon's thread serving one client connection. */
package com.ibm.ctg.server;

public class ConnectionManager extends PoolThread {

    private final int id;

    ConnectionManager(int id) {
        this.id = id;
    }

    protected void work() {
        // the client is connected in-process: nothing is read from a socket
    }

    public String toString() {
        return "[ConnectionManager-" + id + "]";
    }
}
