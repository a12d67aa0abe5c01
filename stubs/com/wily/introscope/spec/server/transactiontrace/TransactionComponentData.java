/* Stand-in for the Introscope agent (see README): one component of a transaction trace, with its parameters. */
package com.wily.introscope.spec.server.transactiontrace;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class TransactionComponentData {

    private final String fName;
    private final long fStartTime;
    private final long fDuration;
    private final Map<String, String> fParameters;

    private TransactionComponentData(String name, long startTime, long duration, Map<String, String> parameters) {
        fName = name;
        fStartTime = startTime;
        fDuration = duration;
        fParameters = Collections.unmodifiableMap(new LinkedHashMap<String, String>(parameters));
    }

    public static TransactionComponentData createMicroSecTransactionComponentData(String name, long startTime,
            long duration, Map<String, String> parameters) {
        return new TransactionComponentData(name, startTime, duration, parameters);
    }

    public String getName() {
        return fName;
    }

    public Map<String, String> getParameters() {
        return fParameters;
    }

    public String toString() {
        return fName + " at " + fStartTime + " for " + fDuration + " ms " + fParameters;
    }
}
