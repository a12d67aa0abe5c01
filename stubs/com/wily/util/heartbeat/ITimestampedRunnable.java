/* Stand-in for the Introscope agent (see README): a heartbeat behavior. */
package com.wily.util.heartbeat;

public interface ITimestampedRunnable {
    void ITimestampedRunnable_execute(long now);
}
