package example;

import com.ibm.connector2.cics.ECIInteraction;
import com.ibm.ctg.client.Channel;
import com.ibm.ctg.client.ECIRequest;
import com.ibm.ctg.client.EPIRequest;
import com.ibm.ctg.client.TcpJavaGateway;
import com.ibm.ctg.epi.AID;
import com.ibm.ctg.epi.Terminal;
import com.ibm.ctg.server.CicsProgram;
import com.ibm.ctg.server.GatewayDaemon;
import com.ibm.ctg.server.ServerECIRequest;
import com.ibm.ctg.server.ServerEPIRequest;
import com.wily.introscope.agent.enterprise.EnterpriseAgent;
import com.wily.introscope.agent.stat.DataAccumulator;
import com.wily.introscope.spec.server.transactiontrace.TransactionComponentData;

import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.Map;

/**
 * Does the agent's part for the extension: starts the agent stand-in on the extension's PBD and manifest and the
 * given profile, drives CTG clients and the Gateway daemon stand-in, runs one heartbeat, and prints every metric
 * and the queued transaction trace events.
 */
public class CtgExample {

    /**
     * Cp037 is the EBCDIC code page, so the COMMAREA and screen bytes are encoded the way CICS
     * programs expect rather than in the platform charset.
     */
    private static final Charset EBCDIC = Charset.forName("Cp037");

    public static void main(String[] args) throws Exception {
        // The default profile path is relative, so without an argument the example must be started
        // from the directory that contains example/.
        EnterpriseAgent agent = EnterpriseAgent.start(args.length > 0 ? args[0] : "example/IntroscopeAgent.profile");

        GatewayDaemon daemon = new GatewayDaemon();
        daemon.defineServer("CICSA", false);
        daemon.defineServer("CICSB", true);
        daemon.defineProgram("CICSA", "ACCTINQ", new CicsProgram() {
            public void run(byte[] commarea, Channel channel) {
                byte[] balance = "BALANCE 1234.50".getBytes(EBCDIC);
                System.arraycopy(balance, 0, commarea, 16, balance.length);
            }
        });
        daemon.defineProgram("CICSB", "ORDERS", new CicsProgram() {
            public void run(byte[] commarea, Channel channel) {
                // new String(byte[]) decodes the ORDER container with the platform charset, not
                // EBCDIC, so the channel data stays in the client's encoding.
                channel.createContainer("STATUS", "ACCEPTED " + new String(channel.getContainer("ORDER").getData()));
            }
        });
        daemon.defineProgram("CICSA", "INQ1", new CicsProgram() {
            public void run(byte[] screen, Channel channel) {
                byte[] text = "INQ1 ACCOUNT 0042 OPEN".getBytes(EBCDIC);
                // The copy starts at offset 3 to skip the AID byte and the two cursor-address
                // bytes. Math.min cuts the text to the room left: screen("INQ1") is 7 bytes long,
                // so only "INQ1" of the 22 bytes fits, and screen("") takes no text at all.
                System.arraycopy(text, 0, screen, 3, Math.min(text.length, screen.length - 3));
            }
        });

        // a CTG client: ECI with a COMMAREA and with a channel (over IPIC), an unknown server, EPI, JCA
        TcpJavaGateway gateway = new TcpJavaGateway(daemon);
        gateway.open();
        ECIRequest inquiry = new ECIRequest("CICSA", "ACCTINQ", commarea("ORDER-2026-00042"));
        gateway.flow(inquiry);
        System.out.println("ACCTINQ replied: " + new String(inquiry.Commarea, 0, 31, EBCDIC));
        Channel order = new Channel("ORDERCH");
        order.createContainer("ORDER", "4711 x 2");
        gateway.flow(new ECIRequest("CICSB", "ORDERS", order));
        System.out.println("ORDERS replied: " + new String(order.getContainer("STATUS").getData()));
        // No program is defined on a server named CICSX, so this flow takes the error path, and
        // its return code is printed instead of a reply.
        int rc = gateway.flow(new ECIRequest("CICSX", "ACCTINQ", commarea("ORDER-2026-00043")));
        System.out.println("Unknown server CICSX: " + rc);
        Terminal terminal = new Terminal(gateway, "CICSA");
        terminal.connect();
        terminal.getScreen().field(1).setText("INQ1");
        terminal.send();
        System.out.println("INQ1 replied: " + terminal.getScreen().field(1).getText());
        // The second send carries the CLEAR key instead of ENTER, so both attention keys get
        // flowed.
        terminal.getScreen().setAID(AID.clear);
        terminal.send();
        new ECIInteraction(gateway).execute(new ECIRequest("CICSA", "ACCTINQ", commarea("ORDER-2026-00044")));
        gateway.close();

        // requests arriving at the Gateway daemon from clients without the agent, and a physical connection in use
        new ServerECIRequest(daemon, "CICSA", "ACCTINQ", commarea("ORDER-2026-00045")).executeECI();
        new ServerEPIRequest(daemon, "CICSA", EPIRequest.EPI_START_TRAN, null, screen("INQ1")).execute();
        new ServerEPIRequest(daemon, "CICSA", EPIRequest.EPI_START_TRAN, "INQ1", screen("")).execute();

        daemon.getManagedResources().physicalWorkStarted();

        DataAccumulator workers = agent.IAgent_getDataAccumulatorFactory().lookup("CTG Server|CTG_Global_Statistics|Worker Threads:Pool Count");
        // The report count is read before the beat because getReportCount also counts reports that
        // leave the value unchanged. Comparing the two numbers shows the beat reported the pool
        // count even when the count itself did not move.
        long reports = workers.getReportCount();
        agent.IAgent_getCommonHeartbeat().beat();
        System.out.println("Heartbeat: Worker Threads:Pool Count reported " + reports + " times before, " + workers.getReportCount() + " after");

        System.out.println();
        System.out.println("Metrics:");
        for (Map.Entry<String, DataAccumulator> metric : agent.IAgent_getDataAccumulatorFactory().getAccumulators().entrySet()) {
            System.out.println("  " + metric.getKey() + " = " + metric.getValue());
        }
        System.out.println("Transaction trace events:");
        for (TransactionComponentData event : agent.getQueuedEvents()) {
            System.out.println("  " + event);
        }
        System.out.println("Error snapshots:");
        for (String error : agent.getErrors()) {
            System.out.println("  " + error);
        }
        daemon.shutdown();
    }

    /** A 64-byte EBCDIC COMMAREA starting with the user's correlation id. */
    private static byte[] commarea(String correlationId) {
        // copyOf pads the id with zero bytes up to 64. An id longer than 64 bytes would be cut
        // off.
        return Arrays.copyOf(correlationId.getBytes(EBCDIC), 64);
    }

    /** 3270 data: the ENTER key, the cursor address, then the text. */
    private static byte[] screen(String text) {
        // 0x7D is the AID byte of ENTER, and copyOf zero-fills the array up to 3 + text.length().
        // Copying text.length() bytes works because Cp037 encodes each character in one byte.
        byte[] data = Arrays.copyOf(new byte[] { 0x7D, 0x40, 0x40 }, 3 + text.length());
        System.arraycopy(text.getBytes(EBCDIC), 0, data, 3, text.length());
        return data;
    }
}
