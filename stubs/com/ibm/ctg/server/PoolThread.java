/* Stand-in for IBM CICS Transaction Gateway (see README): a thread of one of the daemon's pools. run() is its
   work, release() hands it back to the pool, close() ends it. */
package com.ibm.ctg.server;

import com.wily.introscope.agent.trace.TracedCall;

public abstract class PoolThread implements Runnable {

    public void run() {
        TracedCall call = TracedCall.enter(this, "run", "()V");
        try {
            work();
        } catch (Throwable t) {
            call.thrown(t);
            throw t;
        } finally {
            call.exit();
        }
    }

    public void release() {
        TracedCall.enter(this, "release", "()V").exit();
    }

    public void close() {
        TracedCall.enter(this, "close", "()V").exit();
    }

    protected abstract void work();
}
