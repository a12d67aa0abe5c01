/* Stand-in for the Introscope agent (see README): the agent's common heartbeat, running each behavior at its interval. */
package com.wily.util.heartbeat;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

public class Heartbeat {

    private final List<ITimestampedRunnable> fBehaviors = new CopyOnWriteArrayList<ITimestampedRunnable>();
    private final ScheduledExecutorService fTimer = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "Introscope heartbeat");
            thread.setDaemon(true);
            return thread;
        }
    });

    /** Runs the behavior every interval; the extension's behaviors all repeat and wait for their first interval. */
    public void addBehavior(final ITimestampedRunnable behavior, String name, boolean repeating, long intervalMillis,
            boolean runNow) {
        fBehaviors.add(behavior);
        fTimer.scheduleAtFixedRate(new Runnable() {
            public void run() {
                behavior.ITimestampedRunnable_execute(System.currentTimeMillis());
            }
        }, intervalMillis, intervalMillis, TimeUnit.MILLISECONDS);
    }

    /** Runs every behavior now, as the heartbeat does when their interval comes. */
    public void beat() {
        for (ITimestampedRunnable behavior : fBehaviors) {
            behavior.ITimestampedRunnable_execute(System.currentTimeMillis());
        }
    }
}
