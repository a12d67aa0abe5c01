/* Stand-in for IBM CICS Transaction Gateway (see README): the daemon's physical connections to CICS, counting the
   work running on them. */
package com.ibm.ctg.server;

import com.wily.introscope.agent.trace.TracedCall;

public class ManagedResources {

    private int active;

    public void physicalWorkStarted() {
        TracedCall call = TracedCall.enter(this, "physicalWorkStarted", "()V");
        synchronized (this) {
            active++;
        }
        call.exit();
    }

    public void physicalWorkEnded() {
        TracedCall call = TracedCall.enter(this, "physicalWorkEnded", "()V");
        synchronized (this) {
            active--;
        }
        call.exit();
    }

    public synchronized int getActiveConnectionCount() {
        return active;
    }
}
