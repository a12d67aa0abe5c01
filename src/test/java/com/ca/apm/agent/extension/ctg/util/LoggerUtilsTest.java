package com.ca.apm.agent.extension.ctg.util;

import org.junit.Test;

import static org.junit.Assert.assertNull;

/** The extension's logger in a JVM where no agent runs. */
public class LoggerUtilsTest {

    @Test
    public void loggerIsBuiltWhenNoAgentRuns() {
        // Without an agent, getAgent gives null and logging must not throw.
        assertNull(LoggerUtils.getAgent());
        LoggerUtils.getLogger().info("no agent");
    }
}
