/* Stand-in for the Introscope agent (see README): reports a failed assertion to the agent log and returns. */
package com.wily.wilyassert;

import com.wily.introscope.agent.AgentShim;

public final class Assertion {

    private Assertion() {
    }

    public static void wilyAssert(boolean condition) {
        if (!condition) {
            report("Assertion failed");
        }
    }

    public static void wilyAssert(String message) {
        report("Assertion failed: " + message);
    }

    private static void report(String message) {
        try {
            AgentShim.getAgent().IAgent_getModuleFeedback().error(message);
        } catch (Exception e) {
            System.err.println(message);
        }
    }
}
