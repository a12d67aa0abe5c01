/* Stand-in for the Introscope agent (see README): builds a metric name from a PBD template and the traced call. */
package com.wily.introscope.agent.trace;

public interface INameFormatter {
    String INameFormatter_format(String nameTemplate, InvocationData data);
}
