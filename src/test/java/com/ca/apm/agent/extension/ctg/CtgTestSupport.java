package com.ca.apm.agent.extension.ctg;

import com.ibm.ctg.client.Channel;
import com.ibm.ctg.server.CicsProgram;
import com.ibm.ctg.server.GatewayDaemon;
import com.wily.introscope.agent.enterprise.EnterpriseAgent;
import com.wily.introscope.agent.stat.DataAccumulator;
import com.wily.introscope.spec.server.transactiontrace.TransactionComponentData;

import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** Starts the agent stand-in on the extension's PBD and manifest, and a Gateway daemon with CICS servers. */
public final class CtgTestSupport {

    /**
     * IBM code page 037 (EBCDIC). Every byte the CICS programs and tracers read or compare in
     * these tests is encoded with it.
     */
    public static final Charset EBCDIC = Charset.forName("Cp037");

    private CtgTestSupport() {
    }

    /** An agent on the extension's PBD, injecting correlation GUIDs, the user correlation id in bytes 0-15. */
    public static EnterpriseAgent startAgent(String... settings) throws Exception {
        Properties profile = new Properties();
        profile.setProperty("introscope.autoprobe.directivesFile", "ctg.pbd");
        profile.setProperty("log4j.logger.IntroscopeAgent", "WARN");
        profile.setProperty("introscope.agent.ctg.tracer.inject.guid", "true");
        profile.setProperty("introscope.agent.ctg.commarea.sampling.supported", "true");
        profile.setProperty("introscope.agent.ctg.ipic.supported", "true");
        profile.setProperty("introscope.agent.ctg.trantracer.corridscan.offset", "0");
        profile.setProperty("introscope.agent.ctg.trantracer.corridscan.length", "16");
        for (String setting : settings) {
            // Splits at the first '=', so a value may contain '='. A setting without '=' makes
            // substring throw. Settings are applied after the defaults above, so they override
            // them.
            profile.setProperty(setting.substring(0, setting.indexOf('=')), setting.substring(setting.indexOf('=') + 1));
        }
        return EnterpriseAgent.start(profile);
    }

    /** CICSA over EXCI with program ACCTINQ and transaction INQ1; CICSB over IPIC with program ORDERS. */
    public static GatewayDaemon daemon() {
        GatewayDaemon daemon = new GatewayDaemon();
        daemon.defineServer("CICSA", false);
        daemon.defineServer("CICSB", true);
        daemon.defineProgram("CICSA", "ACCTINQ", new CicsProgram() {
            public void run(byte[] commarea, Channel channel) {
                // The reply goes at offset 16, just past the correlation id in bytes 0-15, so the
                // id stays intact. The COMMAREA must hold at least 31 bytes or arraycopy throws.
                System.arraycopy(ebcdic("BALANCE 1234.50"), 0, commarea, 16, 15);
            }
        });
        daemon.defineProgram("CICSA", "INQ1", new CicsProgram() {
            public void run(byte[] screen, Channel channel) {
                byte[] text = ebcdic("ACCOUNT 0042 OPEN");
                // Writes from byte 3 on, clipped to the screen's length. A 7-byte screen gets only
                // the first 4 bytes of the text.
                System.arraycopy(text, 0, screen, 3, Math.min(text.length, screen.length - 3));
            }
        });
        daemon.defineProgram("CICSB", "ORDERS", new CicsProgram() {
            public void run(byte[] commarea, Channel channel) {
                // The reply container is what GatewayDaemonTest counts as the STATUS container
                // invocation.
                channel.createContainer("STATUS", "ACCEPTED");
            }
        });
        return daemon;
    }

    /**
     * Holds a call inside a program of its own, on a thread of its own, while another call runs from start to end,
     * then lets it go on with {@code then} (when not null) and waits for it: both go through the same tracers at once.
     */
    public static void overlap(GatewayDaemon daemon, String server, String program, final CicsProgram then,
            Callable<Object> held, Callable<?> overlapping) throws Exception {
        // The held call counts this latch down once it is inside the program, so the second call
        // can only start while the first is still in flight.
        final CountDownLatch entered = new CountDownLatch(1);
        final CountDownLatch released = new CountDownLatch(1);
        daemon.defineProgram(server, program, new CicsProgram() {
            public void run(byte[] data, Channel channel) throws Exception {
                entered.countDown();
                // Waits at most 10 seconds and ignores the result, so a hung overlapping call
                // cannot hold this thread forever.
                released.await(10, TimeUnit.SECONDS);
                if (then != null) {
                    then.run(data, channel);
                }
            }
        });
        FutureTask<Object> heldCall = new FutureTask<Object>(held);
        new Thread(heldCall).start();
        // Fails when the held call never enters its program, for example when it throws before the
        // program runs.
        assertTrue("the held call never reached " + program, entered.await(10, TimeUnit.SECONDS));
        try {
            overlapping.call();
        } finally {
            // Released even when the overlapping call throws, so the held thread is never left
            // waiting.
            released.countDown();
        }
        // Rethrows the held call's failure wrapped in an ExecutionException, and throws
        // TimeoutException after 10 seconds.
        heldCall.get(10, TimeUnit.SECONDS);
    }

    /** A 64-byte COMMAREA starting with the user correlation id. */
    public static byte[] commarea(String correlationId) {
        // Pads with zero bytes, not EBCDIC spaces, and truncates ids longer than 64 bytes.
        // "ORDER-1" gives 7 bytes followed by 57 zeros.
        return Arrays.copyOf(ebcdic(correlationId), 64);
    }

    public static byte[] ebcdic(String text) {
        return text.getBytes(EBCDIC);
    }

    public static DataAccumulator metric(String name) {
        // Returns null for a metric the agent never created; tests assert that to check a metric
        // is absent.
        return EnterpriseAgent.getRunningAgent().IAgent_getDataAccumulatorFactory().lookup(name);
    }

    public static long value(String name) {
        DataAccumulator metric = metric(name);
        // Asserted first, so a missing metric fails here instead of being read as zero.
        assertNotNull("no metric " + name, metric);
        return metric.getValue();
    }

    public static TransactionComponentData event(String name) {
        // Returns the first matching event in queue order; later events with the same name are
        // never looked at.
        for (TransactionComponentData event : EnterpriseAgent.getRunningAgent().getQueuedEvents()) {
            if (event.getName().equals(name)) {
                return event;
            }
        }
        fail("no event " + name);
        // Never reached, since fail throws; the compiler still requires a return.
        return null;
    }
}
