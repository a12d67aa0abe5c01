/* Stand-in for the Introscope agent (see README): how far a tracer follows reentrant calls of the method it traces. */
package com.wily.introscope.agent.trace;

public final class ReentrancyLevel {

    public static final ReentrancyLevel kNone = new ReentrancyLevel("none");

    private final String fName;

    private ReentrancyLevel(String name) {
        fName = name;
    }

    public String toString() {
        return fName;
    }
}
