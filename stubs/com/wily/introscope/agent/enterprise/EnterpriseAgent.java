/* Stand-in for the Introscope agent (see README). It reads its profile, builds tracers from the PBDs the profile's
   introscope.autoprobe.directivesFile names (SetTracerClassMapping, SetTracerParameter, TraceOneMethodOfClass),
   starts the agent services that extension manifests on the class path name (com-wily-Extension-Plugins-List),
   and holds the metrics, transaction trace events and error snapshots the tracers report. */
package com.wily.introscope.agent.enterprise;

import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.blame.ComponentTracer;
import com.wily.introscope.agent.service.IAgentService;
import com.wily.introscope.agent.stat.DataAccumulatorFactory;
import com.wily.introscope.agent.trace.ASingleMetricTracerFactory;
import com.wily.introscope.agent.trace.ITracer;
import com.wily.introscope.agent.trace.ProbeIdentification;
import com.wily.introscope.agent.transactiontrace.TransactionTraceController;
import com.wily.introscope.spec.server.transactiontrace.TransactionComponentData;
import com.wily.util.feedback.ConsoleFeedbackChannel;
import com.wily.util.feedback.IModuleFeedbackChannel;
import com.wily.util.feedback.SeverityLevel;
import com.wily.util.heartbeat.Heartbeat;
import com.wily.util.properties.AttributeListing;
import com.wily.util.properties.IndexedProperties;
import com.wily.util.text.IStringLocalizer;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.jar.Attributes;
import java.util.jar.Manifest;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class EnterpriseAgent implements IAgent {

    public static final String kDirectivesFileProperty = "introscope.autoprobe.directivesFile";
    private static final String kExtension = "com-wily-Extension-";
    private static final Pattern kToken = Pattern.compile("\"([^\"]*)\"|(\\S+)");

    private static volatile EnterpriseAgent sRunningAgent;

    private final IndexedProperties fProperties;
    private final ConsoleFeedbackChannel fFeedback;
    private final DataAccumulatorFactory fFactory = new DataAccumulatorFactory();
    private final ComponentTracer fComponentTracer = new ComponentTracer();
    private final Heartbeat fHeartbeat = new Heartbeat();
    private final TransactionTraceController fTransactionTraceController = new TransactionTraceController();
    private final IStringLocalizer fLocalizer = new IStringLocalizer() { };
    private final List<TransactionComponentData> fEvents = new CopyOnWriteArrayList<TransactionComponentData>();
    private final List<String> fErrors = new CopyOnWriteArrayList<String>();
    private final Map<String, String> fTracerClasses = new HashMap<String, String>();
    private final Map<String, AttributeListing> fTracerParameters = new HashMap<String, AttributeListing>();
    private final List<Probe> fProbes = new ArrayList<Probe>();

    /** A TraceOneMethodOfClass line, and the tracer built for it on the first call it traces. */
    private static final class Probe {
        private final String fClassName;
        private final String fMethodName;
        private final String fTracerName;
        private final String fNameTemplate;
        private ITracer fTracer;
        private boolean fFailed;

        Probe(String className, String methodName, String tracerName, String nameTemplate) {
            fClassName = className;
            fMethodName = methodName;
            fTracerName = tracerName;
            fNameTemplate = nameTemplate;
        }
    }

    private EnterpriseAgent(Properties profile) {
        fProperties = new IndexedProperties(profile);
        SeverityLevel level = SeverityLevel.INFO;
        try {
            level = SeverityLevel.valueOf(profile.getProperty("log4j.logger.IntroscopeAgent", "INFO").split(",")[0].trim().toUpperCase());
        } catch (IllegalArgumentException e) {
            // keep INFO
        }
        fFeedback = new ConsoleFeedbackChannel(level);
    }

    /** Starts an agent on the given profile; it becomes the running agent. */
    public static EnterpriseAgent start(Properties profile) throws IOException {
        EnterpriseAgent agent = new EnterpriseAgent(profile);
        sRunningAgent = agent;
        String directives = profile.getProperty(kDirectivesFileProperty, "");
        for (String name : directives.split(",")) {
            if (name.trim().length() > 0) {
                agent.readDirectives(name.trim());
            }
        }
        agent.startServices();
        return agent;
    }

    /** Starts an agent on the profile file of that path. */
    public static EnterpriseAgent start(String profileFile) throws IOException {
        Properties profile = new Properties();
        InputStream in = new FileInputStream(profileFile);
        try {
            profile.load(in);
        } finally {
            in.close();
        }
        return start(profile);
    }

    public static EnterpriseAgent getRunningAgent() {
        return sRunningAgent;
    }

    private void readDirectives(String name) throws IOException {
        InputStream in = EnterpriseAgent.class.getClassLoader().getResourceAsStream(name);
        BufferedReader reader = new BufferedReader(new InputStreamReader(in == null ? new FileInputStream(name) : in, "UTF-8"));
        try {
            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                List<String> tokens = new ArrayList<String>();
                Matcher matcher = kToken.matcher(line.trim().startsWith("#") ? "" : line);
                while (matcher.find()) {
                    tokens.add(matcher.group(1) != null ? matcher.group(1) : matcher.group(2));
                }
                if (!tokens.isEmpty()) {
                    readDirective(name, tokens);
                }
            }
        } finally {
            reader.close();
        }
        fFeedback.info("Read directives from " + name + ": " + fProbes.size() + " probes");
    }

    private void readDirective(String file, List<String> tokens) {
        String directive = tokens.get(0);
        // The agent's SetTracerClassMapping takes a validator class as a third argument after the
        // tracer factory class; this stub keeps only the tracer name and factory class, and it
        // never loads or runs the validator.
        if (directive.equals("SetTracerClassMapping:") && tokens.size() >= 3) {
            fTracerClasses.put(tokens.get(1), tokens.get(2));
        } else if (directive.equals("SetTracerParameter:") && tokens.size() == 4) {
            tracerParameters(tokens.get(1)).setAttribute(tokens.get(2), tokens.get(3));
        } else if (directive.equals("TraceOneMethodOfClass:") && tokens.size() == 5) {
            fProbes.add(new Probe(tokens.get(1), tokens.get(2), tokens.get(3), tokens.get(4)));
        } else {
            // The agent's PBD language has many more directives, such as TurnOn, SetFlag,
            // IdentifyClassAs or TraceAllMethodsOfClass. Here they land in this branch and only
            // draw a warning, so nothing they name is traced. A TraceOneMethodOfClass line with a
            // token count other than five also ends up here.
            fFeedback.warn("Ignored directive in " + file + ": " + tokens);
        }
    }

    private AttributeListing tracerParameters(String tracerName) {
        AttributeListing parameters = fTracerParameters.get(tracerName);
        if (parameters == null) {
            parameters = new AttributeListing();
            fTracerParameters.put(tracerName, parameters);
        }
        return parameters;
    }

    private void startServices() throws IOException {
        for (URL url : Collections.list(EnterpriseAgent.class.getClassLoader().getResources("META-INF/MANIFEST.MF"))) {
            InputStream in = url.openStream();
            Attributes attributes;
            try {
                attributes = new Manifest(in).getMainAttributes();
            } finally {
                in.close();
            }
            String plugins = attributes.getValue(kExtension + "Plugins-List");
            for (String id : plugins == null ? new String[0] : plugins.split(",")) {
                String prefix = kExtension + "Plugin-" + id.trim() + "-";
                if ("agentservice".equals(attributes.getValue(prefix + "Type"))) {
                    startService(attributes.getValue(prefix + "Entry-Point-Class"));
                }
            }
        }
    }

    private void startService(String className) {
        try {
            IAgentService service = (IAgentService) Class.forName(className).newInstance();
            service.IAgentService_startService(this, new HashMap<String, String>());
            fFeedback.info("Started agent service " + className);
        } catch (Exception e) {
            fFeedback.error("Agent service " + className + " failed to start", e);
        }
    }

    /** The tracers the PBDs attach to this method of the target's class, in PBD order; built on first use. */
    public synchronized List<ITracer> getTracers(Object target, String methodName, String descriptor) {
        List<ITracer> tracers = new ArrayList<ITracer>();
        for (Probe probe : fProbes) {
            // Matching uses the runtime class of the target. A subclass instance running a method
            // it inherits from the class the PBD names therefore gets no tracer here. The agent
            // instead instruments that class's own method body, so it traces such calls too.
            if (probe.fClassName.equals(target.getClass().getName()) && probe.fMethodName.equals(methodName)) {
                if (probe.fTracer == null && !probe.fFailed) {
                    probe.fTracer = buildTracer(probe, target, descriptor);
                    probe.fFailed = probe.fTracer == null;
                }
                if (probe.fTracer != null && !(probe.fTracer instanceof ASingleMetricTracerFactory
                        && ((ASingleMetricTracerFactory) probe.fTracer).ITracerFactory_isShutoff())) {
                    tracers.add(probe.fTracer);
                }
            }
        }
        return tracers;
    }

    private ITracer buildTracer(Probe probe, Object sample, String descriptor) {
        String className = fTracerClasses.get(probe.fTracerName);
        try {
            return (ITracer) Class.forName(className)
                    .getConstructor(IAgent.class, AttributeListing.class, ProbeIdentification.class, Object.class)
                    .newInstance(this, tracerParameters(probe.fTracerName),
                            new ProbeIdentification(probe.fClassName, probe.fMethodName, descriptor, probe.fNameTemplate), sample);
        } catch (Exception e) {
            fFeedback.error("Cannot build tracer " + probe.fTracerName + " (" + className + ")", e);
            return null;
        }
    }

    public void recordError(String message) {
        fErrors.add(message);
    }

    /** The error snapshots recorded, oldest first. */
    public List<String> getErrors() {
        return fErrors;
    }

    /** The transaction trace events queued, oldest first. */
    public List<TransactionComponentData> getQueuedEvents() {
        return fEvents;
    }

    public TransactionTraceController getTransactionTraceController() {
        return fTransactionTraceController;
    }

    public DataAccumulatorFactory IAgent_getDataAccumulatorFactory() { return fFactory; }
    public IModuleFeedbackChannel IAgent_getModuleFeedback() { return fFeedback; }
    public IndexedProperties IAgent_getIndexedProperties() { return fProperties; }
    public IStringLocalizer IAgent_getStringLocalizer() { return fLocalizer; }
    public ComponentTracer IAgent_getComponentTracer() { return fComponentTracer; }
    public Heartbeat IAgent_getCommonHeartbeat() { return fHeartbeat; }
    public void IAgent_queueEvent(TransactionComponentData event) { fEvents.add(event); }
}
