/* Stand-in for the Introscope agent (see README): the module a log message comes from. */
package com.wily.util.feedback;

public final class Module {

    private final String fName;

    public Module(String name) {
        fName = name;
    }

    public String getName() {
        return fName;
    }
}
