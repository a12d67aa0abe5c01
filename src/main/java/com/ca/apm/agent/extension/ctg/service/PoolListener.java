package com.ca.apm.agent.extension.ctg.service;

import com.ca.apm.agent.extension.zos.common.Listener;
import com.wily.introscope.agent.trace.InvocationData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Counts pool threads: increments on entry to the run method, decrements on entry to any other traced method.
 */
public final class PoolListener extends Listener {

    private static final List<String> VALID_OBJECT_ID_PREFIXES = validObjectIdPrefixes();
    private static final String INCREMENT_METHOD = "run";

    @Override
    public void handleMethodEntry(final InvocationData invocationData) {
        if (shouldCountFor()) {
            if (methodNameIs(INCREMENT_METHOD)) {
                incrementInt(getPbdMetricName());
            } else {
                decrementInt(getPbdMetricName());
            }
        }
    }

    @Override
    public void handleMethodExit(final InvocationData invocationData) {
        /*
         * Nothing to do here. We count on method entry.
         */
    }

    private boolean shouldCountFor() {
        /*
         * this will start with either [ConnectionManager- or Worker-
         */
        for (final String prefix : VALID_OBJECT_ID_PREFIXES) {
            if (objectIdStartsWith(prefix)) {
                return true;
            }
        }
        return false;
    }

    private static List<String> validObjectIdPrefixes() {
        final List<String> result = new ArrayList<String>();
        result.add("[ConnectionManager-");
        result.add("Worker-");
        return Collections.unmodifiableList(result);
    }

}
