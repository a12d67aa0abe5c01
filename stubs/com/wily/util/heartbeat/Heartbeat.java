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

    /** Runs the behavior every interval (or once after it, unless repeating), and at once if asked. */
    public void addBehavior(final ITimestampedRunnable behavior, String name, boolean repeating, long intervalMillis,
            boolean runNow) {
        fBehaviors.add(behavior);
        Runnable beat = new Runnable() {
            public void run() {
                behavior.ITimestampedRunnable_execute(System.currentTimeMillis());
            }
        };
        if (repeating) {
            fTimer.scheduleAtFixedRate(beat, intervalMillis, intervalMillis, TimeUnit.MILLISECONDS);
        } else {
            fTimer.schedule(beat, intervalMillis, TimeUnit.MILLISECONDS);
        }
        if (runNow) {
            beat.run();
        }
    }

    /** Runs every behavior now, as the heartbeat does when their interval comes. */
    public void beat() {
        for (ITimestampedRunnable behavior : fBehaviors) {
            behavior.ITimestampedRunnable_execute(System.currentTimeMillis());
        }
    }
}
