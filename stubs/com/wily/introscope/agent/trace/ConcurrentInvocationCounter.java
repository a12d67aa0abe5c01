/* Stand-in for the Introscope agent (see README): a counter of concurrent invocations; the extension only names the type. */
package com.wily.introscope.agent.trace;

public class ConcurrentInvocationCounter {
}
