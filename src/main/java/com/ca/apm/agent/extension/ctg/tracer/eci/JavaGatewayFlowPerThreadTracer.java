/*
 * Adds cross-process correlation data to CTG ECI requests and removes it again, with one tracer
 * instance per thread. initialize() reads agent properties once and encodes the marker strings as
 * IBM037 bytes. Each call then enters startTrace(), which clears per-call state and, when sampling
 * injection is on or a matching trace filter is configured, hands the request to
 * insertDecoration(). That method picks a mode from what the request carries: a commarea gets an
 * 81-byte marked region appended, or an existing fixed region filled in; a channel gets GUID,
 * sequence, propagation-flag and correlation-id containers; a request with neither gets a
 * standalone region or a new channel. The instance fields record what was inserted, so
 * finishTrace() can report the id and cleanupTraceInjectionsOfEciRequest() can strip the region,
 * restore the caller's buffer and lengths, and delete the containers. Request and channel classes
 * are used only through reflection.
 */
package com.ca.apm.agent.extension.ctg.tracer.eci;

import com.wily.introscope.agent.AgentShim;
import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.blame.ComponentTracer;
import com.wily.introscope.agent.enterprise.EnterpriseAgent;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.introscope.agent.transactiontrace.CorrelationId;
import com.wily.introscope.agent.transactiontrace.TransactionTraceController;
import com.wily.introscope.spec.server.transactiontrace.AndTransactionTraceFilter;
import com.wily.introscope.spec.server.transactiontrace.ITransactionTraceFilter;
import com.wily.introscope.spec.server.transactiontrace.TransactionComponentData;
import com.wily.util.feedback.IModuleFeedbackChannel;
import com.wily.util.feedback.Module;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Instances are created only by getInstance(), one per thread, so the non-static fields hold the
 * state of the request in progress on that thread between startTrace and finishTrace.
 */
public class JavaGatewayFlowPerThreadTracer {

	/**
	 * Name of the container holding the outgoing correlation id; written both in channel mode by
	 * insertDecoration and by setCorIdinChannel.
	 */
	private static final String NEW_CORRELATION_ID="CorrelationId";
	/**
	 * Name given to a channel that fetchChannelInstance creates when the request has none; cleanup
	 * detaches any channel with this name.
	 */
	private static final String COR_ID_CHANNEL="CorIdChannel";
	// per-thread tracer instance, created lazily by getInstance()
	private static final ThreadLocal<JavaGatewayFlowPerThreadTracer> threadUniqueJavaGatewayFlowTracer = new ThreadLocal<JavaGatewayFlowPerThreadTracer>() {
		// Starts each thread with null so getInstance() can detect first use and create the
		// instance there.
		protected JavaGatewayFlowPerThreadTracer initialValue() {
			return null;
		}
	};

	/**
	 * Set from the inject.guid property; when false, commarea and no-data requests are left
	 * untouched, while channel mode does not depend on it.
	 */
	static boolean guidInjectionByTracer = false;
	/**
	 * When true, cleanup copies the returned data back into the caller's original array and puts
	 * that array back on the request; initialize() reads it with a default of true.
	 */
	static boolean restoreOriginalCommarea = true;
	/**
	 * Prefix joined to the LUW id to form the extra-parameter key in finishTrace.
	 */
	private static final String COR="Cor";
	public static final String CorCTGIDValue="IScopeCTGID";
	/**
	 * Component name of the synthetic data that passesFilter runs the configured filters against.
	 */
	private final static String FILTER_CHECK = "filterCheck";

	/**
	 * Reused by passesFilter and cleared before each use, so one map is allocated per thread.
	 */
	private HashMap<String,String> sourceParameters = null;

	/**
	 * Widths of the GUID, sequence id and propagation flag fields in the tracer region; the
	 * sequence value is padded with EBCDIC blanks to its full width.
	 */
	private static final int GUID_BUFFER_SIZE = 32;
	private static final int SEQUENCE_ID_BUFFER_SIZE = 32;
	private static final int PROP_FLAG_BUFFER_SIZE = 1;

	/**
	 * Marker the tracer writes at both ends of a region it appends, and looks for when removing
	 * it.
	 */
	private static final String REMOVABLE_COMMAREA_EYECATCHER = "#CA/WILY";
	/**
	 * Marker of a region already present in the application's commarea; the tracer only fills that
	 * region in and never zeroes or removes it.
	 */
	private static final String FIXED_COMMAREA_EYECATCHER = "@CA/WILY";
	/**
	 * Single-byte EBCDIC code page, so each character maps to one byte and String.length() equals
	 * the encoded length.
	 */
	private static final String IBM037 = "IBM037";
	/**
	 * IBM037 forms of the markers and field values, filled by initializeConstants(); they stay
	 * null if that encoding fails.
	 */
	static byte [] EBCDIC_REMOVABLE_COMMAREA_EYECATCHER = null;
	private static byte [] EBCDIC_FIXED_COMMAREA_EYECATCHER = null;
	private static byte [] EBCDIC_SYSVIEW_SEQUENCE_ID_VALUE = null;
	/**
	 * Only byte 0 of each flag array is written, matching the one-byte flag field.
	 */
	private static byte [] EBCDIC_SYSVIEW_TT_PROP_FLAG_VALUE_TRUE = null;
	private static byte [] EBCDIC_SYSVIEW_TT_PROP_FLAG_VALUE_FALSE = null;

	/**
	 * Region layout is marker(8), GUID(32), sequence(32), flag(1), marker(8), so 8*2 + 32*2 + 1 =
	 * 81 bytes; with the 32659-byte ceiling below, only commareas up to 32659 - 81 = 32578 bytes
	 * can take an appended region.
	 */
	static final int CTG_TRACER_REGION_SIZE = FIXED_COMMAREA_EYECATCHER.length() * 2 + GUID_BUFFER_SIZE * 2 + PROP_FLAG_BUFFER_SIZE;
	// max we will allow is 32659
	private static final int MAX_COMMAREA_SIZE_ALLOWED_FOR_ALL_PROTOCOLS = 32768 - 109;
	// max input commarea size with which we will inject the tracer's buffer.
	private final static int MAX_COMMAREA_SIZE_TO_INJECT_BUFFER = MAX_COMMAREA_SIZE_ALLOWED_FOR_ALL_PROTOCOLS - CTG_TRACER_REGION_SIZE;

	/**
	 * Name of the channel created for IPIC requests that carry neither a commarea nor a channel;
	 * cleanup detaches any channel with this name.
	 */
	private static final String SYSVIEW_INTEGRATION_CHANNEL = "WILY_CHANNEL";
	/**
	 * Container names written in channel mode; each is created only if getContainer throws for
	 * that name, that is, when the caller did not already supply it.
	 */
	private static final String SYSVIEW_INTEGRATION_GUID = "WILY_CTG_GUID";

	private static final String SYSVIEW_SEQUENCE_ID_NAME = "WILY_SEQ_ID";
	/**
	 * Default sequence id written into every new region and container; its 3 bytes leave 29 blanks
	 * in the 32-byte field.
	 */
	private static final String SYSVIEW_SEQUENCE_ID_VALUE = "1:1";

	private static final String SYSVIEW_TT_PROP_FLAG ="WILY_PROP_FLAG";
	/**
	 * Text values of the propagation flag; regions get their one-byte IBM037 encoding, containers
	 * get the string itself.
	 */
	private static final String SYSVIEW_TT_PROP_FLAG_VALUE_TRUE ="1";
	private static final String SYSVIEW_TT_PROP_FLAG_VALUE_FALSE ="0";

	private static final String SYSVIEW_LOGGING_MODULE_NAME="SysviewCTGFlowTracer";

	// jgw keys
	private static final String kGetContainerMethodKey = "getContainer";
	/**
	 * Method and field names looked up reflectively on the gateway request and channel classes;
	 * Commarea_Length and Extend_Mode are read as declared fields, and a missing member surfaces
	 * as an exception that the callers catch and log.
	 */
	private static final String kCreateContainerMethodKey = "createContainer";
	private static final String kSetChannelMethodKey = "setChannel";
	private static final String kDeleteContainerMethodKey = "deleteContainer";
	private static final String kCommarea_Length = "Commarea_Length";
	private static final String kGetNameMethodKey = "getName";
	private static final String kisCommareaOutboundLengthMethod = "isCommareaOutboundLength";
	private static final String kgetCommareaOutboundLengthMethod = "getCommareaOutboundLength";
	private static final String ksetCommareaOutboundLengthMethod = "setCommareaOutboundLength";
	private static final String kExtendMode = "Extend_Mode";

	// agent keys
	private static final String kLaunchSessionWithAgentsKey = "LaunchSessionWithAgents";
	/**
	 * Regex value published as a parameter whenever the request has a transaction name.
	 */
	private static final String kLaunchSessionWithAgentsValue = "(SYSVIEW.*|Cross-Enterprise.*)";
	private static final String kLaunchSessionSysviewTransactionName = "LaunchSessionSysviewTransactionName";
	private static final String kLaunchSessionSysviewTime = "LaunchSessionSysviewTime";
	private static final String kLaunchSessionSysviewProgramName = "LaunchSessionSysviewProgramName";
	/**
	 * Set on every initialize() call, ahead of the once-only configuration, because
	 * initializeConstants() and every later path log through it.
	 */
	private static IModuleFeedbackChannel feedbackChannel=null;

	private static Module module = new Module(SYSVIEW_LOGGING_MODULE_NAME);

	// agent property names
	private static final String PROPERTY_INJECTION_BY_TRACER = "introscope.agent.ctg.tracer.inject.guid";
	private static final String PROPERTY_IPIC_SUPPORTED = "introscope.agent.ctg.ipic.supported";
	private static final String PROPERTY_COMMAREA_SAMPLING_SUPPORTED = "introscope.agent.ctg.commarea.sampling.supported";
	private static final String PROPERTY_COMMAREA_PROGRAM_NAME_REGEX = "introscope.agent.ctg.commarea.program.name.regex";
	private static final String PROPERTY_CHANNEL_PROGRAM_NAME_REGEX = "introscope.agent.ctg.channel.program.name.regex";
	private static final String PROPERTY_NODATA_PROGRAM_NAME_REGEX = "introscope.agent.ctg.nodata.program.name.regex";
	/**
	 * Read with a default of true, unlike the other boolean properties, which take the agent's
	 * default.
	 */
	private static final String PROPERTY_RESTORE_ORIGINAL_COMMAREA_BYTES = "introscope.agent.ctg.commarea.restore.bytes";


	// not to call initialize method again and again.
	private static boolean initializedConfiguration = false;

	/**
	 * When true, startTrace decorates ECI requests without first looking for trace filters.
	 */
	private static boolean injectDuringSampling = false;

	/**
	 * Gates the IPIC path for requests without a commarea or channel; cleared for all threads once
	 * an older gateway without channel support is detected.
	 */
	private static boolean IPICisSupported = false;

	private static String commareaProgramNameRegex=null;
	private static String channelProgramNameRegex=null;
	private static String nodataProgramNameRegex=null;

	/**
	 * Compiled only for a regex other than null, '*' or '.*'; a null pattern means every program
	 * name qualifies, and matching uses matches(), so the whole name must fit.
	 */
	static Pattern commareaProgramNamePattern = null;
	static Pattern channelProgramNamePattern = null;
	static Pattern nodataProgramNamePattern = null;

	/**
	 * Id source used by generateUUIDforLUW only when no agent is passed.
	 */
	private static GUIDGenerator globalIDGenerator = GUIDGenerator.getInstance();
	/**
	 * Latches after the first older-gateway warning so the warning is logged once.
	 */
	private static boolean reportOldCTGErrorOnlyOnce = false;

	/**
	 * Extend_Mode values read from the request: 1 keeps a unit of work open, while 2 and 4 end it;
	 * generateUUIDforLUW uses them to decide whether to reuse the previous id.
	 */
	public static final int ECI_NO_EXTEND = 0;
	public static final int ECI_EXTENDED = 1;
	public static final int ECI_COMMIT = 2;
	public static final int ECI_BACKOUT = 4;

	/**
	 * Must run before any trace, since it sets feedbackChannel and the encoded byte arrays that
	 * the other paths dereference; only the first call reads properties, and later calls just
	 * refresh the feedback channel.
	 */
	public static void initialize(IAgent agent) {
		
		feedbackChannel=agent.IAgent_getModuleFeedback();

		if( !initializedConfiguration) {
			initializeConstants();
			guidInjectionByTracer = agent.IAgent_getIndexedProperties().getBooleanProperty(PROPERTY_INJECTION_BY_TRACER);
			injectDuringSampling = agent.IAgent_getIndexedProperties().getBooleanProperty(PROPERTY_COMMAREA_SAMPLING_SUPPORTED);
			IPICisSupported = agent.IAgent_getIndexedProperties().getBooleanProperty(PROPERTY_IPIC_SUPPORTED);
			restoreOriginalCommarea = agent.IAgent_getIndexedProperties().getBooleanProperty(PROPERTY_RESTORE_ORIGINAL_COMMAREA_BYTES,true);

			commareaProgramNameRegex = agent.IAgent_getIndexedProperties().getProperty(PROPERTY_COMMAREA_PROGRAM_NAME_REGEX);
			// Null, '*' and '.*' all leave the pattern null, which the mode checks treat as
			// match-all; the same rule applies to the channel and no-data patterns below.
			if( (commareaProgramNameRegex != null) && !commareaProgramNameRegex.equals("*") && !commareaProgramNameRegex.equals(".*")) {
				commareaProgramNamePattern = Pattern.compile(commareaProgramNameRegex);
			}
			channelProgramNameRegex = agent.IAgent_getIndexedProperties().getProperty(PROPERTY_CHANNEL_PROGRAM_NAME_REGEX);
			if( (channelProgramNameRegex != null) && !channelProgramNameRegex.equals("*") && !channelProgramNameRegex.equals(".*")) {
				channelProgramNamePattern = Pattern.compile(channelProgramNameRegex);
			}
			nodataProgramNameRegex = agent.IAgent_getIndexedProperties().getProperty(PROPERTY_NODATA_PROGRAM_NAME_REGEX);
			if( (nodataProgramNameRegex != null) && !nodataProgramNameRegex.equals("*") && !nodataProgramNameRegex.equals(".*")) {
				nodataProgramNamePattern = Pattern.compile(nodataProgramNameRegex);
			}
			initializedConfiguration = true;
		}
	}



	/**
	 * getBytes throws if the IBM037 code page is unavailable; the exception is logged at debug
	 * level and the arrays not yet assigned stay null.
	 */
	static void initializeConstants() {
		try {
			EBCDIC_REMOVABLE_COMMAREA_EYECATCHER = REMOVABLE_COMMAREA_EYECATCHER.getBytes(IBM037);
			EBCDIC_FIXED_COMMAREA_EYECATCHER = FIXED_COMMAREA_EYECATCHER.getBytes(IBM037);
			EBCDIC_SYSVIEW_SEQUENCE_ID_VALUE = SYSVIEW_SEQUENCE_ID_VALUE.getBytes(IBM037);
			EBCDIC_SYSVIEW_TT_PROP_FLAG_VALUE_TRUE = SYSVIEW_TT_PROP_FLAG_VALUE_TRUE.getBytes(IBM037);
			EBCDIC_SYSVIEW_TT_PROP_FLAG_VALUE_FALSE = SYSVIEW_TT_PROP_FLAG_VALUE_FALSE.getBytes(IBM037);

		} catch (Exception ex) {
			feedbackChannel.debug(module, ex.getLocalizedMessage());
		}
	}

	private JavaGatewayFlowPerThreadTracer() {
	}

	/**
	 * Always returns an instance: the first call on a thread creates, stores and clears one, and
	 * later calls return the same object.
	 */
	public static JavaGatewayFlowPerThreadTracer getInstance() {
		JavaGatewayFlowPerThreadTracer instVal = threadUniqueJavaGatewayFlowTracer.get();
		if (instVal == null) {
			instVal = new JavaGatewayFlowPerThreadTracer();
			threadUniqueJavaGatewayFlowTracer.set(instVal);
			instVal.clear();
		}
		return instVal;
	}

	public static IModuleFeedbackChannel getFeedbackChannel() {
		return feedbackChannel;
	}
	
	/* these fields hold variables needed for the startTrace .... finishTrace calls */
	int luwState = ECI_NO_EXTEND; // initial state
	/**
	 * luwUuid and luwState are not touched by clear(), so they carry over from one request to the
	 * next on the same thread; this is what lets calls in an extended unit of work reuse one id.
	 */
	private String luwUuid = null;
	/**
	 * -1 means no outbound length was set on the request; otherwise it holds the value read before
	 * decoration, which cleanup writes back.
	 */
	private int originalOutboundDataLength = -1;
	/**
	 * originalCommareaBytes is the caller's array and tracerCommareaBytes the one placed on the
	 * request; they are the same object when the caller's array had room for the region.
	 */
	byte[] originalCommareaBytes = null;
	byte[] tracerCommareaBytes = null;
	/**
	 * Commarea_Length before the region was appended; it stays -1 until the length field has been
	 * updated successfully.
	 */
	private int originalCommarea_Length = -1;
	/**
	 * decorationWasInserted marks an appended region for cleanup, while weDecorated marks that an
	 * id was placed anywhere and drives reporting in finishTrace.
	 */
	private boolean decorationWasInserted = false;
	private boolean weDecorated = false;
	/**
	 * Each flag names one channel or container the tracer added, so cleanup removes only those.
	 */
	private boolean weAddedAChannel = false;
	private boolean insertedGUIDContainer  = false;
	private boolean insertedSeqIDContainer = false;
	private boolean insertedPropFlagContainer = false;
	private boolean insertedCorIdContainer = false;

	public String getLuwUuid() {
		return luwUuid;
	}

	public boolean isWeDecorated() { return weDecorated; }

	/**
	 * Resets all per-call injection state except luwState and luwUuid; startTrace calls it first,
	 * so cleanup acts only on what the current request inserted.
	 */
	public void clear() {
		originalOutboundDataLength = -1;
		originalCommareaBytes = null;
		tracerCommareaBytes = null;
		originalCommarea_Length = -1;
		decorationWasInserted = false;
		weDecorated = false;
		weAddedAChannel = false;
		insertedGUIDContainer  = false;
		insertedSeqIDContainer = false;
		insertedPropFlagContainer = false;
		insertedCorIdContainer = false;
	}

	/**
	 * Static entry point that routes to this thread's instance, so startTrace and finishTrace for
	 * one request share the same fields.
	 */
	public static void startTraceThreadSpecific(final IAgent agent, final int tracerIndex, final InvocationData data) {
		JavaGatewayFlowPerThreadTracer jgft = JavaGatewayFlowPerThreadTracer.getInstance();
		if(jgft != null) {
			jgft.startTrace(agent, tracerIndex, data);
		}
	}

	/**
	 * Decides whether to decorate and gathers the inputs for insertDecoration; the request object
	 * is invocation parameter 0 and its details come from the map built by
	 * JavaGatewayNameFormatter.
	 */
	public void startTrace(final IAgent agent, final int tracerIndex, final InvocationData data) {
		new CorrelationId();
		clear();

		try {
			// skip unless sampling injection is enabled or a duration/CTG filter is active
			if(!injectDuringSampling && !checkForDurationOrCTGFilter()) {
				return;
			}

			// note: data is the trace data- invocation data from the tracer 
			Object gatewayRequest = data.getInvocationParameterAsObject(0);

			// note: propertiesMap holds the request properties collected by JavaGatewayNameFormatter
			Map<String, Object> propertiesMap = JavaGatewayNameFormatter.getPropertiesHashMap(data);
			// Nothing is decorated when the formatter recorded no properties or the request is not
			// an ECI request.
			if (propertiesMap != null) {
				Integer requestCode = (Integer) propertiesMap.get(JavaGatewayNameFormatter.kCTGRequestCodeParameterKey);
				if (requestCode == JavaGatewayNameFormatter.RequestCode_ECI) {
					// A null channel whose key is missing from the map entirely marks a gateway
					// without channel support: warn once and switch off the IPIC path for all
					// later requests. A null value under a present key is just a commarea or
					// no-data request.
					Object channel = propertiesMap.get(JavaGatewayNameFormatter.kECIChannelFieldKey);
					// older ctg versions did not support channels
					if( (channel == null) && !reportOldCTGErrorOnlyOnce && !propertiesMap.containsKey(JavaGatewayNameFormatter.kECIChannelFieldKey) ) {
						feedbackChannel.warn("An older version of CTG appears to be installed. Channels are not supported in this version.");
						feedbackChannel.warn("Programs using the COMMAREA will still be functional but for channels, CTG 7.2.0.0 or higher will have to be used.");
						setReportOldCtgErrorOnlyOnce(true);
						setIpicIsSupported(false);
					}
					Object commarea = propertiesMap.get(JavaGatewayNameFormatter.kECICommareaFieldKey);
					String programName = (String) propertiesMap.get(JavaGatewayNameFormatter.kProgramNameParameterKey);
					// Becomes the propagation flag written into the region or the flag container.
					boolean propFlagEnable = agent.IAgent_getComponentTracer().shouldCurrentTraceBePropagated();
					insertDecoration(agent,propertiesMap,channel,commarea, gatewayRequest.getClass(), gatewayRequest,propFlagEnable, programName);
				}
			}
		} catch (Exception ex) {
			// Failures are logged and not rethrown, so the gateway call goes ahead with whatever
			// decoration was already applied.
			feedbackChannel.error(module,"Exception startTrace.  Reason: " + ex.getLocalizedMessage());
		}
	}

	public static void finishTraceThreadSpecific(final ComponentTracer componentTracer, final int tracerIndex, final InvocationData data) {
		JavaGatewayFlowPerThreadTracer jgft = JavaGatewayFlowPerThreadTracer.getInstance();
		if(jgft != null) {
			jgft.finishTrace(componentTracer, tracerIndex, data);
		}
	}

	public void finishTrace(final ComponentTracer componentTracer, final int tracerIndex, final InvocationData data) {
		try {
			if(weDecorated) {
				String uuid = getLuwUuid();
				// The LUW id chosen during decoration becomes a correlation parameter and an extra
				// parameter keyed 'Cor' plus the id.
				componentTracer.addCorrelationParameter(uuid,CorCTGIDValue);
				componentTracer.addExtraParameter(COR+uuid, CorCTGIDValue);
				// tell the downstream app when the transaction was extended from the caller.
				// Note: subtract .5 ( 500 ) microsecs from end so the ordering will always be less than a normal return
				long clockElapsedTimeInMicros = data.getWallClockElapsedTime() * 1000L;
				// Elapsed milliseconds become microseconds; e.g. 10 ms gives 10000, and (10000 -
				// 500) / 2 = 4750. A zero elapsed time is reported as 0 rather than the -250 the
				// formula would give.
				long estimatedDurationThreshold = (clockElapsedTimeInMicros - 500) / 2; 
				if(clockElapsedTimeInMicros == 0) {
					estimatedDurationThreshold = 0;
				}
				componentTracer.addExtraParameter(kLaunchSessionSysviewTime, String.valueOf(estimatedDurationThreshold)  );
			}
			// Cleanup runs whether or not an id was reported; it checks its own flags.
			cleanupTraceInjections(data);
		} catch (Exception ex) {
			feedbackChannel.debug(module, ex.getLocalizedMessage());
		}
	}

	/*
	 * Copies the non-null CTG request properties into the trace parameters.
	 * Any exception is ignored.
	 */
	public void addParameters(InvocationData data, Map<String, String> parameters) {
		// Only keys with non-null values are copied; program and transaction names also add the
		// sysview launch-session entries below.
		try {
			final Map<String, Object> propertiesMap = JavaGatewayNameFormatter.getPropertiesHashMap(data);
			if (propertiesMap != null) {
				String classNameOfGatewayRequest = (String) propertiesMap.get(JavaGatewayNameFormatter.kCTGRequestClassParameterKey);
				String ctgRequestType = (String) propertiesMap.get(JavaGatewayNameFormatter.kCTGRequestTypeParameterKey);
				String serverName = (String) propertiesMap.get(JavaGatewayNameFormatter.kCTGServerNameParameterKey);
				String programName = (String) propertiesMap.get(JavaGatewayNameFormatter.kProgramNameParameterKey);
				String transactionName = (String) propertiesMap.get(JavaGatewayNameFormatter.kTransactionNameParameterKey);
				String extendModeName = (String) propertiesMap.get(JavaGatewayNameFormatter.kCTGExtendModeParameterKey);
				String communicationsMethodStr = (String) propertiesMap.get(JavaGatewayNameFormatter.kCommunicationMethodParameterKey);
				String userID = (String) propertiesMap.get(JavaGatewayNameFormatter.kUserIDParameterKey);
				String xaRequestType = (String) propertiesMap.get(JavaGatewayNameFormatter.kXARequestTypeParameterKey);
				if (classNameOfGatewayRequest != null) {
				    parameters.put(JavaGatewayNameFormatter.kCTGRequestClassParameterKey, classNameOfGatewayRequest);
				}
				if (ctgRequestType != null) {
				    parameters.put(JavaGatewayNameFormatter.kCTGRequestTypeParameterKey, ctgRequestType);
				}
				if (programName != null) {
				    // The program name is published a second time under the sysview program-name
				    // key.
				    parameters.put(JavaGatewayNameFormatter.kProgramNameParameterKey,programName);
				    parameters.put(kLaunchSessionSysviewProgramName,programName);
				}
				if (serverName != null) {
				    parameters.put(JavaGatewayNameFormatter.kCTGServerNameParameterKey,serverName);
				}
				if (transactionName != null) {
				    parameters.put(JavaGatewayNameFormatter.kTransactionNameParameterKey, transactionName);
					// A transaction name adds the LaunchSessionWithAgents regex and a sysview copy
					// of the name.
					parameters.put(kLaunchSessionWithAgentsKey, kLaunchSessionWithAgentsValue);  
					// granular transaction name
					parameters.put(kLaunchSessionSysviewTransactionName, transactionName);  
				}
				if (extendModeName != null) {
				    parameters.put(JavaGatewayNameFormatter.kCTGExtendModeParameterKey,extendModeName);
				}
				if (communicationsMethodStr != null) {
				    parameters.put(JavaGatewayNameFormatter.kCommunicationMethodParameterKey,communicationsMethodStr);
				}
				if (userID != null) {
				    parameters.put(JavaGatewayNameFormatter.kUserIDParameterKey,userID);
				}
				if (xaRequestType != null) {
				    parameters.put(JavaGatewayNameFormatter.kXARequestTypeParameterKey, xaRequestType);
				}
			}
		} catch (Exception ex) {
			// ignored
		}

	}
	
	/**
	 * Returns true if any configured filter, or any filter directly inside an And filter, is one
	 * of five classes compared by name without regard to case; And filters nested deeper are not
	 * searched, and any exception yields false.
	 */
	private boolean checkForDurationOrCTGFilter() {
		try {
			// transaction trace controller holds filters
			TransactionTraceController ttc =  ((EnterpriseAgent)AgentShim.getAgent()).getTransactionTraceController();

			for (int i = 0; i < ttc.getFilterCount(); i++) {
				ITransactionTraceFilter filter = ttc.getFilterAt(i);
				// Class names are compared as strings, so these filter classes are never
				// referenced directly here.
				String filterName = filter.getClass().getName();
				if( filterName.compareToIgnoreCase("com.wily.introscope.spec.server.transactiontrace.AndTransactionTraceFilter") == 0) {
					// Found an And filter, check its contained filters
					AndTransactionTraceFilter andTransactionTraceFilter = (AndTransactionTraceFilter) filter;
					ITransactionTraceFilter[] andFilters = andTransactionTraceFilter.getContainedTransactionFilters();
					for(int aFilterIndex=0; aFilterIndex < andFilters.length; aFilterIndex++) {
						ITransactionTraceFilter aFilter = andFilters[aFilterIndex];
						String andFilterName = aFilter.getClass().getName();
						if( andFilterName.compareToIgnoreCase("com.wily.introscope.ext.sysview.namefilter.TimeTracerFilter") == 0) {
							return true;
						} else if( andFilterName.compareToIgnoreCase("com.wily.introscope.spec.server.transactiontrace.ThresholdTransactionTraceFilter") == 0) {
							return true;
						} else if( andFilterName.compareToIgnoreCase("com.wily.introscope.ext.sysview.namefilter.ProgramNameTracerFilter") == 0) {
							return true;
						} else if( andFilterName.compareToIgnoreCase("com.wily.introscope.ext.sysview.namefilter.TransactionNameTracerFilter") == 0) {
							return true;
						} else if( andFilterName.compareToIgnoreCase("com.wily.introscope.ext.sysview.namefilter.ServerNameTracerFilter") == 0) {
							return true;
						}
					}
				} else if( filterName.compareToIgnoreCase("com.wily.introscope.ext.sysview.namefilter.TimeTracerFilter") == 0) {
					return true;
				} else if( filterName.compareToIgnoreCase("com.wily.introscope.spec.server.transactiontrace.ThresholdTransactionTraceFilter") == 0) {
					return true;
				} else if( filterName.compareToIgnoreCase("com.wily.introscope.ext.sysview.namefilter.ProgramNameTracerFilter") == 0) {
					return true;
				} else if( filterName.compareToIgnoreCase("com.wily.introscope.ext.sysview.namefilter.TransactionNameTracerFilter") == 0) {
					return true;
				} else if( filterName.compareToIgnoreCase("com.wily.introscope.ext.sysview.namefilter.ServerNameTracerFilter") == 0) {
					return true;
				}
			}
			return false;
		} catch (Exception ex) {
			return false;
		}

	}
	
	/**
	 * Builds a synthetic component named filterCheck, with fixed timings 12345 and 123 and only
	 * transaction and program name parameters, then asks whether any configured filter accepts it;
	 * any exception counts as not passing.
	 */
	private boolean passesFilter(String transID, String programName) {
		try {
			// transaction trace controller holds filters
			TransactionTraceController ttc = ((EnterpriseAgent)AgentShim.getAgent()).getTransactionTraceController();
			TransactionComponentData tcde = null;
			
			if( sourceParameters == null ) {
				sourceParameters = new HashMap<String,String>();
			} else {
				sourceParameters.clear();
			}
			sourceParameters.put(JavaGatewayNameFormatter.kTransactionNameParameterKey, transID);
			sourceParameters.put(JavaGatewayNameFormatter.kProgramNameParameterKey, programName);

			// dummy component data to run the filters against
			tcde = TransactionComponentData.createMicroSecTransactionComponentData(FILTER_CHECK, 12345L, 123L, sourceParameters);

			return filterCheck(tcde, ttc);

		} catch (Exception ex) {
			return false;
		}

	}
	
	/**
	 * Stops at the first filter that accepts the data; with no filters configured it returns
	 * false.
	 */
	private boolean filterCheck(TransactionComponentData tcde, TransactionTraceController ttc) {

		boolean passesFilter = false;

		for (int i = 0; i < ttc.getFilterCount(); i++) {
			ITransactionTraceFilter filter = ttc.getFilterAt(i);

			if( filter.ITransactionTraceFilter_passesFilter(tcde)) {
				// passes a filter !
				passesFilter = true;
				break;
			}
		}
		return passesFilter;
	}


	/**
	 * The request is invocation parameter 0, as in startTrace.
	 */
	public void cleanupTraceInjections(InvocationData data) {
		Object eciRequest = data.getInvocationParameterAsObject(0);
		cleanupTraceInjectionsOfEciRequest(eciRequest);
	}
	/**
	 * Removes the tracer's commarea region, containers and channel from the request.
	 * @param  eciRequest
	 */
	@SuppressWarnings({ "rawtypes"})
	void cleanupTraceInjectionsOfEciRequest(Object eciRequest) {

		// Nothing is undone unless this request's decoration set at least one flag; the request
		// class is read reflectively because it is known only at run time.
		if (decorationWasInserted || insertedGUIDContainer || insertedSeqIDContainer || insertedPropFlagContainer || insertedCorIdContainer || weAddedAChannel )
		{
			try {
				Class classOfEciRequest = eciRequest.getClass();
				decorationWasInserted = false;

				Object responseCommarea = classOfEciRequest.getDeclaredField(JavaGatewayNameFormatter.kECICommareaFieldKey).get(eciRequest);
				if (responseCommarea != null) {
					byte[] responseCommareaBytes = (byte[]) responseCommarea;
					int commarea_Length = classOfEciRequest.getDeclaredField(kCommarea_Length).getInt(eciRequest);
					// Looks for the removable marker at both ends of the last 81 bytes before
					// Commarea_Length; the result is the region start, so zeroing from it to
					// Commarea_Length wipes the region from the returned data, e.g. length 181
					// zeroes bytes 100 to 180.
					int newCommarea_Length = FindEyecatcher(responseCommareaBytes, commarea_Length, EBCDIC_REMOVABLE_COMMAREA_EYECATCHER);
					if (newCommarea_Length >= 0) {
						// zero out the tracer region in the returned data
						PadBufferWithZeros(responseCommareaBytes, newCommarea_Length, commarea_Length);  
					}
					// if injected and desired, return to prior state for application
					if( (originalCommareaBytes != null) && restoreOriginalCommarea ) {
						// Copies back only when the request still holds the exact array the tracer
						// installed and the saved length fits the caller's array; if the array was
						// replaced, the returned data stays in the new one.
						if( (responseCommareaBytes == tracerCommareaBytes) &&
							(originalCommarea_Length > 0 ) && ( originalCommarea_Length <= originalCommareaBytes.length ) ) {
							// it's our injected buffer and there is data:
							// copy it back into the original commarea
							System.arraycopy(responseCommareaBytes, 0, originalCommareaBytes, 0, originalCommarea_Length);
							if(originalCommarea_Length < originalCommareaBytes.length) {
								PadBufferWithZeros(originalCommareaBytes, originalCommarea_Length, originalCommareaBytes.length);  
							}
							try {
								// restore the original buffer, the returned data is now copied into it.
								classOfEciRequest.getDeclaredField(JavaGatewayNameFormatter.kECICommareaFieldKey).set(eciRequest, originalCommareaBytes);	
							} catch (Exception ex) {
								feedbackChannel.debug(module, ex.getLocalizedMessage());
							}
						} // else the injected buffer was replaced; just clean up
					}
					// Both references are dropped whether or not the copy-back happened.
					originalCommareaBytes = null;
					tracerCommareaBytes = null;
					if (originalCommarea_Length >= 0) {
						try {
							// Commarea_Length goes back to its value before decoration.
							classOfEciRequest.getDeclaredField(kCommarea_Length).set(eciRequest, originalCommarea_Length);
						} catch (Exception ex) {
							feedbackChannel.debug(module, ex.getLocalizedMessage());
						}
						originalCommarea_Length = -1;
					}

					if (originalOutboundDataLength >= 0) {
						try {
							Method setCommareaOutboundLengthMethod= classOfEciRequest.getMethod(ksetCommareaOutboundLengthMethod, Integer.TYPE);
							// The outbound length saved before decoration is written back through
							// the request's setter.
							setCommareaOutboundLengthMethod.invoke(eciRequest, originalOutboundDataLength);			
						} catch (Exception ex) {
							feedbackChannel.debug(module, ex.getLocalizedMessage());
						}
						originalOutboundDataLength = -1;
					}
				}


				// Channel cleanup runs even when the commarea field is null, which covers
				// channel-mode and IPIC requests.
				Object channel = classOfEciRequest.getMethod("getChannel").invoke(eciRequest);
				if (channel != null) {

					Method deleteContainerMethod = null;
					// deleteContainer is looked up only if at least one container was added, and
					// each delete is guarded separately so one failure does not block the rest.
					if( insertedGUIDContainer || insertedSeqIDContainer || insertedPropFlagContainer || insertedCorIdContainer ) {

						// if we had a channel, then restore the contents to previous state
						deleteContainerMethod = channel.getClass().getMethod(kDeleteContainerMethodKey, String.class);

						if( insertedGUIDContainer ) {
							// always delete our GUID if we added a container
							try {
								deleteContainerMethod.invoke(channel, SYSVIEW_INTEGRATION_GUID);
							} catch (Exception e) {
								feedbackChannel.debug(module,e.getLocalizedMessage());
							}

						}
						if( insertedSeqIDContainer) {
							// always delete our SEQ_ID if we added a container
							try {
								deleteContainerMethod.invoke(channel, SYSVIEW_SEQUENCE_ID_NAME);
							} catch (Exception e) {
								feedbackChannel.debug(module,e.getLocalizedMessage());
							}
						}
						if( insertedPropFlagContainer) {
							// always delete our PROP_FLAG if we added the container
							try {
								deleteContainerMethod.invoke(channel, SYSVIEW_TT_PROP_FLAG);
							} catch (Exception e) {
								feedbackChannel.debug(module,e.getLocalizedMessage());
							}
						}
						if( insertedCorIdContainer) {
							// always delete our correlation id if we added the container
							try {
								deleteContainerMethod.invoke(channel, NEW_CORRELATION_ID);
							} catch (Exception e) {
								feedbackChannel.debug(module,e.getLocalizedMessage());
							}
						}
					}

					Method getNameMethod = channel.getClass().getMethod(kGetNameMethodKey);
					// The channel name decides detachment: a channel named WILY_CHANNEL or
					// CorIdChannel, in any letter case, is removed whatever weAddedAChannel says.
					String channelName = (String) getNameMethod.invoke(channel);
					// if we added the channel then remove it
					if (channelName.compareToIgnoreCase(SYSVIEW_INTEGRATION_CHANNEL) == 0 || channelName.compareToIgnoreCase(COR_ID_CHANNEL) == 0) {
						// Passing new Object[1] invokes setChannel with a single null argument.
						Method setChannelMethod = classOfEciRequest.getMethod(kSetChannelMethodKey, channel.getClass());
						try {
							setChannelMethod.invoke(eciRequest, new Object[1]);
						} catch (Exception e) {
							feedbackChannel.debug(module,e.getLocalizedMessage());
						}
					}
				}
			} catch (Exception ex) {
				feedbackChannel.debug(module,ex.getLocalizedMessage());
			}
		} // if decoration/channelGUID inserted
	}

	/**
	 * Commarea mode: works out the effective data length, then fills an existing fixed region or
	 * appends a new removable one. The larger of Commarea_Length and the outbound length is used,
	 * and zero falls back to the array length; e.g. Commarea_Length 100 with outbound length 120
	 * searches and appends at 120. Returns false when the length cannot be read, or when no fixed
	 * region exists and injection is off; the caller ignores the result.
	 */
	@SuppressWarnings("rawtypes")
	private boolean CheckAndInsertGUIDAndSequence(IAgent agent,Map<String, Object> propertiesMap, Class classOfEciRequest, Object eciRequest, Object commarea, String uuid,boolean propFlagEnable) {

		// commarea mode only: check whether the commarea already contains our buffer

		int commarea_Length = 0;
		byte[] commareaBytes = (byte[]) commarea;
		int eyeCatcherStart = -1;

		try {
			commarea_Length = classOfEciRequest.getDeclaredField(kCommarea_Length).getInt(eciRequest);
		} catch (Exception ex) {
			feedbackChannel.debug(module,"Failure getting "+kCommarea_Length+ex.getLocalizedMessage());
			return false;
		}

		// Must run before the comparison below, since the field is -1 after clear().
		initOriginalOutboundDataLength(classOfEciRequest, eciRequest);

		if (commarea_Length < originalOutboundDataLength) {
			commarea_Length = originalOutboundDataLength;
		}

		// Note: If bad situation, this can be 0!
		if (commarea_Length == 0) {
			commarea_Length = commareaBytes.length;
		}

		// The fixed marker must sit at both ends of the last 81 bytes of the data.
		eyeCatcherStart = FindEyecatcher(commareaBytes, commarea_Length, EBCDIC_FIXED_COMMAREA_EYECATCHER);
		if (eyeCatcherStart < 0) {
			if( !guidInjectionByTracer ) {
				return false;
			} else { // not found: append the entire guid and sequence buffer, if it fits
				InsertBufferAndGuidAndSequence(agent,propertiesMap,classOfEciRequest,eciRequest,commareaBytes,commarea_Length,uuid,propFlagEnable);
			}
		} else { // found the fixed eye catcher - fill in the existing buffer
			// A region found this way is filled in place; decorationWasInserted stays false, so
			// cleanup neither zeroes nor removes it.
			FillInGuidAndSequence(commareaBytes, eyeCatcherStart,uuid,propFlagEnable);
			if ( propertiesMap != null) {
				propertiesMap.put(JavaGatewayNameFormatter.kCommunicationMethodParameterKey, JavaGatewayNameFormatter.kCommunicateCommAreaStatic);
			}
		}
		return true;
	}

	/**
	 * Appends marker, id, sequence, flag and marker after commarea_Length bytes. With
	 * commarea_Length 100 the region spans bytes 100 to 180: marker 100-107, id 108-139, sequence
	 * 140-142 then blanks to 171, flag 172, marker 173-180, and Commarea_Length becomes 181. Each
	 * step that fails returns early, leaving decorationWasInserted and weDecorated false.
	 */
	@SuppressWarnings("rawtypes")
	private void InsertBufferAndGuidAndSequence(IAgent agent,Map<String, Object> propertiesMap, Class classOfEciRequest, Object eciRequest,
			byte[] commarea, int commarea_Length, String uuidString,boolean propFlagEnable) {
		byte[] newCommarea = null;
		int newCommarea_Length = commarea_Length + CTG_TRACER_REGION_SIZE;

		// Anything above 32578 bytes would push the total past 32659, so the request is sent
		// unchanged.
		if( commarea_Length > MAX_COMMAREA_SIZE_TO_INJECT_BUFFER) { 
			// too large to append the tracer's buffer
			return;
		}

		// A null commarea (no-data mode, length 0) gets a fresh 81-byte array; otherwise the
		// caller's array is saved in originalCommareaBytes so cleanup can copy the reply back into
		// it.
		if( commarea == null) {
			newCommarea = new byte[newCommarea_Length];
		} else {
			// save the original buffer
			originalCommareaBytes = commarea;
			if (commarea.length < newCommarea_Length) {
				// need to allocate a larger one
				newCommarea = new byte[newCommarea_Length];
				// copy in the original data
				System.arraycopy(commarea, 0, newCommarea, 0, commarea.length);
			} else {
				// we will amend the end of their buffer
				newCommarea = commarea;
			}
		}
		// Cleanup compares the returned array to this reference by identity to decide whether to
		// copy back.
		tracerCommareaBytes = newCommarea; // new or reformed
		// append the guid bytes at the end
		int endOfArray = commarea_Length;

		System.arraycopy(EBCDIC_REMOVABLE_COMMAREA_EYECATCHER, 0, newCommarea, endOfArray, REMOVABLE_COMMAREA_EYECATCHER.length());
		endOfArray += REMOVABLE_COMMAREA_EYECATCHER.length();

		try {
			// Copies uuidString.length() bytes, equal to the encoded length in IBM037; the offset
			// then moves a full 32 bytes regardless, so a shorter id leaves the rest of the field
			// as it was (zeros in a fresh array).
			System.arraycopy(uuidString.getBytes(IBM037), 0, newCommarea, endOfArray, uuidString.length());
			endOfArray += GUID_BUFFER_SIZE - 0; // add for clarity
		} catch (Exception ex) {
			feedbackChannel.debug(module, ex.getLocalizedMessage());
		}

		// put in our default sequence ID
		System.arraycopy(EBCDIC_SYSVIEW_SEQUENCE_ID_VALUE, 0, newCommarea, endOfArray, SYSVIEW_SEQUENCE_ID_VALUE.length());
		endOfArray += SEQUENCE_ID_BUFFER_SIZE - 0;

		// Pad out the buffer with blanks.
		int endOfSequenceIDBuffer = newCommarea_Length-REMOVABLE_COMMAREA_EYECATCHER.length()-PROP_FLAG_BUFFER_SIZE;
		// endOfSequenceIDBuffer is the flag's offset and the start lies just after the 3-byte
		// sequence value, so the blanks fill the unused 29 bytes of the sequence field.
		int startOfSequenceIDBuffer = endOfSequenceIDBuffer - SEQUENCE_ID_BUFFER_SIZE +  EBCDIC_SYSVIEW_SEQUENCE_ID_VALUE.length;
		PadBufferWithBlanks(newCommarea, startOfSequenceIDBuffer, endOfSequenceIDBuffer );

		// Tracer Transport Property
		if( propFlagEnable) {
			// endOfArray now points at the single flag byte between the sequence field and the
			// trailing marker.
			newCommarea[endOfArray]=EBCDIC_SYSVIEW_TT_PROP_FLAG_VALUE_TRUE[0];
		} else {
			newCommarea[endOfArray]=EBCDIC_SYSVIEW_TT_PROP_FLAG_VALUE_FALSE[0];
		}
		
		endOfArray += PROP_FLAG_BUFFER_SIZE;

		// trailing eye catcher
		System.arraycopy(EBCDIC_REMOVABLE_COMMAREA_EYECATCHER, 0, newCommarea, endOfArray, REMOVABLE_COMMAREA_EYECATCHER.length());
		endOfArray += REMOVABLE_COMMAREA_EYECATCHER.length();

		// if an outbound length shorter than the commarea is set,
		// add zeros after the user's outbound data.
		initOriginalOutboundDataLength(classOfEciRequest, eciRequest);
		// Applies only when an outbound length shorter than the data was set: the bytes between it
		// and the region are zeroed, e.g. outbound 40 with length 100 zeroes bytes 40 to 99.
		if ((originalOutboundDataLength > 0) && (originalOutboundDataLength < commarea_Length)) {
			PadBufferWithZeros(newCommarea, originalOutboundDataLength, commarea_Length);
		}
		try {
			// A reused array is already the request's commarea, so the field is set only when a
			// larger array was made.
			if(newCommarea != commarea ) {
				classOfEciRequest.getDeclaredField(JavaGatewayNameFormatter.kECICommareaFieldKey).set(eciRequest,newCommarea);
			}
			// Also adds a correlation-id container on the request's channel, creating a channel
			// when there is none.
			setCorIdinChannel(agent,eciRequest,eciRequest.getClass().getClassLoader());
			if (agent != null) {
				// Logs the whole decorated commarea, decoded from IBM037, at info level.
				String logV = new String(newCommarea,IBM037);
				getFeedbackChannel().info("---------");
				getFeedbackChannel().info("--------- newCommarea " + logV);
				getFeedbackChannel().info("---------");
			}

		} catch (Exception ex) {
			if( feedbackChannel != null) {
				feedbackChannel.debug(module,  ex.getLocalizedMessage());
			} else {
				ex.printStackTrace();
			}
			return;
		}

		// set the commarea length to the new buffer length
		try {
			// The original length is recorded only after the field update succeeds, so cleanup
			// restores it only when it was changed.
			classOfEciRequest.getDeclaredField(kCommarea_Length).setInt(eciRequest, newCommarea_Length);
			originalCommarea_Length = commarea_Length;
		} catch (Exception ex) {
			feedbackChannel.debug(module,  ex.getLocalizedMessage());
			return;
		}

		// set the outbound data length if one was set on the request
		try {
			// The outbound length is raised to cover the region only if the request had one set;
			// cleanup writes back the saved value.
			if (originalOutboundDataLength >= 0) {
				Method setCommareaOutboundLengthMethod= classOfEciRequest.getMethod(ksetCommareaOutboundLengthMethod, Integer.TYPE);
				setCommareaOutboundLengthMethod.invoke(eciRequest, newCommarea_Length);
			}
		} catch (Exception ex) {
			feedbackChannel.debug(module, ex.getLocalizedMessage());
			return;
		}
		// decoration is complete
		decorationWasInserted = true;
		// With both flags set, finishTrace reports the id and cleanup strips the region.
		weDecorated = true;
		if ( propertiesMap != null) {
			// Records dynamic commarea as the communication method, which addParameters then
			// publishes.
			propertiesMap.put(JavaGatewayNameFormatter.kCommunicationMethodParameterKey, JavaGatewayNameFormatter.kCommunicateCommAreaDynamic);
		}
	}
	
	 /**
	  * Stores the outgoing correlation id, as bytes in the platform default charset, in a
	  * CorrelationId container and sets the channel on the request; it does nothing when no
	  * channel could be obtained or agent is null. This container is not recorded in
	  * insertedCorIdContainer, so cleanup removes it only by detaching a channel named
	  * CorIdChannel. Errors print a stack trace.
	  */
	 private void setCorIdinChannel(IAgent agent, Object request, ClassLoader loader) {
	    Object channelObject = fetchChannelInstance(agent, request, loader);
	    String corId = new CorrelationId().getOutgoingCorrelationIdStrippedForHeader();
	    
	    if (channelObject != null && agent != null) {
	      
	      try {
	        Method createContainer = channelObject.getClass().getMethod(kCreateContainerMethodKey, new Class[] { String.class, byte[].class });
	    
	        agent.IAgent_getModuleFeedback().debug("After create container method");
	        if (createContainer != null) {
	          createContainer.invoke(channelObject, new Object[] { NEW_CORRELATION_ID, corId.getBytes() });
	          agent.IAgent_getModuleFeedback().debug("After set cor id in  container method");
	          Method setChannel = request.getClass().getMethod(kSetChannelMethodKey, new Class[] { channelObject.getClass() });
	          agent.IAgent_getModuleFeedback().debug("After setchannel method");
	          setChannel.invoke(request, new Object[] { channelObject });
	          agent.IAgent_getModuleFeedback().debug("After setting channel into setchannel method");
	        } 
	        feedbackChannel.info("Cor id set to channel "+corId);
	      } catch (Exception e) {
	      e.printStackTrace();
	     } 
	    }
	 }
	 

	  /**
	   * Returns the request's channel, or a new com.ibm.ctg.client.Channel named CorIdChannel
	   * loaded through the given class loader, which must be able to see the gateway classes;
	   * returns null if either step throws. Creating the channel does not attach it; the caller
	   * does that.
	   */
	  private Object fetchChannelInstance(IAgent agent, Object request, ClassLoader loader) {
	    Object channelObj = null;
	    try {
	      
	      Method getChannel = request.getClass().getMethod("getChannel", new Class[0]);
	    
	      if (getChannel != null) {
	        if (agent != null) {
	          agent.IAgent_getModuleFeedback().debug("After getchannel method");
	        }
	        channelObj = getChannel.invoke(request, new Object[0]);
	      } 
	      
	      if (channelObj == null) {
	        if (agent != null) {
	          agent.IAgent_getModuleFeedback().debug("ChannelObject null so creating default channel object");
	        }
	        String className = "com.ibm.ctg.client.Channel";
	        Class c = Class.forName(className, true, loader);
	        channelObj = c.getConstructor(new Class[] { String.class }).newInstance(new Object[] { COR_ID_CHANNEL });
	        if (channelObj != null && agent != null) {
	          agent.IAgent_getModuleFeedback().debug("Channel not null");
	        }
	      } 
	    } catch (Exception e) {
	      if (agent != null) {
	        agent.IAgent_getModuleFeedback().error("Error in channel", e);
	      } else {
	    	  e.printStackTrace();
	      } 
	    } 
	    
	    return channelObj;
	  }

	/**
	 * Writes into a fixed region at the same offsets as an appended one: with a start of 100, the
	 * id goes at 108, the sequence at 140, blanks at 143-171 and the flag at 172, while the marker
	 * bytes are left as found. weDecorated is set before encoding, so finishTrace reports the id
	 * even if encoding fails.
	 */
	private void FillInGuidAndSequence(byte[] commarea, int eyeCatcherStart, String uuidString, boolean propFlagEnable) {
		// fill in the guid and sequence id of the existing tracer buffer

		// skip the eye catcher bytes
		int bufferStart = eyeCatcherStart + FIXED_COMMAREA_EYECATCHER.length();

		byte[] uuid = null;
		weDecorated = true;

		try {
			uuid = uuidString.getBytes(IBM037);
		} catch (Exception ex) {
			feedbackChannel.debug(module,  ex.getLocalizedMessage());
			return;
		}
		System.arraycopy(uuid, 0, commarea, bufferStart, uuid.length);
		// point to the next field.
		bufferStart += GUID_BUFFER_SIZE;

		byte[] sequence = null;
		int sequenceLength = -1;

		try {
			sequence = EBCDIC_SYSVIEW_SEQUENCE_ID_VALUE;
			// The sequence value is cut to the 32-byte field if it is longer.
			if (sequence.length > SEQUENCE_ID_BUFFER_SIZE) {
				sequenceLength = SEQUENCE_ID_BUFFER_SIZE;
			} else {
				sequenceLength = sequence.length;
			}

		} catch (Exception ex) {
			feedbackChannel.debug(module, ex.getLocalizedMessage());
		}
		System.arraycopy(sequence, 0, commarea, bufferStart, sequenceLength);
		
		// Pad out the buffer with blanks
		int endOfSequenceIDBuffer = eyeCatcherStart + CTG_TRACER_REGION_SIZE - REMOVABLE_COMMAREA_EYECATCHER.length() - PROP_FLAG_BUFFER_SIZE;
		int startOfSequenceIDBuffer = endOfSequenceIDBuffer - SEQUENCE_ID_BUFFER_SIZE +  EBCDIC_SYSVIEW_SEQUENCE_ID_VALUE.length;
		PadBufferWithBlanks(commarea, startOfSequenceIDBuffer, endOfSequenceIDBuffer );
		
		// set the new tracer transport property which may have changed ...
		if( propFlagEnable) {
			// bufferStart points at the sequence field here, so the flag sits 32 bytes further on,
			// at region start plus 72.
			commarea[bufferStart+SEQUENCE_ID_BUFFER_SIZE]=EBCDIC_SYSVIEW_TT_PROP_FLAG_VALUE_TRUE[0];
		} else {
			commarea[bufferStart+SEQUENCE_ID_BUFFER_SIZE]=EBCDIC_SYSVIEW_TT_PROP_FLAG_VALUE_FALSE[0];
		}
	}

	// given the overall length, check for the eye catcher at both ends of the tracer region; if not found, return -1, else the region start.
	private int FindEyecatcher(byte[] mainArray, int commarea_Length, byte[] subSequence) {
		// Data shorter than 81 bytes, or an array shorter than the stated length, cannot hold a
		// complete region, so -1 is returned.
		if (commarea_Length < CTG_TRACER_REGION_SIZE) {
			return -1;
		} else if (mainArray.length < commarea_Length) {
			return -1;
		} else {

			// check end eye catcher
			int j = 0;
			// The trailing 8 bytes must equal the marker; e.g. length 181 checks bytes 173 to 180
			// here and then 100 to 107 for the leading copy.
			for (int i = commarea_Length - FIXED_COMMAREA_EYECATCHER.length(), endPoint = commarea_Length; i < endPoint; i++, j++) {
				if (mainArray[i] != subSequence[j]) {
					return -1;
				}
			}

			// check begin eye catcher
			j = 0;
			for (int i = (commarea_Length - CTG_TRACER_REGION_SIZE), endPoint = (commarea_Length - CTG_TRACER_REGION_SIZE)
					+ FIXED_COMMAREA_EYECATCHER.length(); i < endPoint; i++, j++) {
				if (mainArray[i] != subSequence[j]) {
					return -1;
				}
			}

			return commarea_Length - CTG_TRACER_REGION_SIZE;
		}
	}

	/**
	 * Reads the outbound length only when isCommareaOutboundLength() reports one is set; otherwise
	 * the field keeps its value, which is -1 after clear(). Missing methods on the request class
	 * are logged at debug level and also leave the field unchanged.
	 */
	@SuppressWarnings("rawtypes")
	private void initOriginalOutboundDataLength(Class classOfEciRequest, Object eciRequest) {
		try {
			Method isCommareaOutboundLengthMethod= classOfEciRequest.getMethod(kisCommareaOutboundLengthMethod);
			// return type boolean
			Object result = isCommareaOutboundLengthMethod.invoke(eciRequest) ;
			boolean isCommareaOutboundLengthSet = ((Boolean) result).booleanValue();
			if (isCommareaOutboundLengthSet) {
				Method getCommareaOutboundLengthMethod=classOfEciRequest.getMethod(kgetCommareaOutboundLengthMethod);
				Integer ob = (Integer) getCommareaOutboundLengthMethod.invoke(eciRequest);
				// return type int
				originalOutboundDataLength = ob.intValue();
			}

		} catch (Exception ex) {
			feedbackChannel.debug(module,  ex.getLocalizedMessage());
		}
	}

	private void PadBufferWithBlanks(byte[] commarea, int start, int end) {
		for (int i = start; i < end; i++) {
			commarea[i] = '@'; // 0x40, EBCDIC blank
		}
	}
	
	/**
	 * Used to wipe the region from replies and to clear bytes beyond the outbound data or the
	 * original length.
	 */
	private void PadBufferWithZeros(byte[] commarea, int start, int end) {
		for (int i = start; i < end; i++) {
			commarea[i] = 0;
		}
	}

	/**
	 * generates correlation id for various tracers in CTG. Changes state of luwState and luwUUID .
	 * @param agent
	 * @param classOfEciRequest
	 * @param eciRequest
	 * @return luwUuid
	 */
	@SuppressWarnings({ "rawtypes"})
	String generateUUIDforLUW(IAgent agent,Class classOfEciRequest, Object eciRequest) {
		
		// Example on one thread: extend mode 1 starts an LUW with a new id A and sets luwState;
		// another extend-1 call reuses A; a commit (2) or backout (4) still reuses A but resets
		// luwState, so the next call gets a fresh id. A request class without Extend_Mode always
		// takes the fresh-id branch.
		int extendMode;
		try
		{
			// jgw version
			extendMode = classOfEciRequest.getDeclaredField(kExtendMode).getInt(eciRequest);
		}
		catch (Exception e)
		{
			// cc version
			extendMode = ECI_NO_EXTEND;
			luwState = ECI_NO_EXTEND;
		}
		if( luwState == ECI_EXTENDED ) { // established branch
			if( ( extendMode == ECI_COMMIT ) || (extendMode == ECI_BACKOUT) ) {
				luwState = ECI_NO_EXTEND;
			}
			// previously established luid id.
			if (luwUuid == null) { // should never happen
				// Used if the state says extended but no id was kept.
				luwUuid = agent.IAgent_getComponentTracer().getCrossProcessDataCache().getOutgoingSerializableInstance().getCorId();
			}
		} else { // clean branch
			// now that we've left the clean branch ..
			if( extendMode == ECI_EXTENDED ) {
				luwState = ECI_EXTENDED;
			}
			if (agent == null ) {
				// Without an agent the id comes from the GUID generator; otherwise it comes from
				// the outgoing correlation data of the current trace.
				luwUuid = globalIDGenerator.generateKey();
			} else {
				
				luwUuid = agent.IAgent_getComponentTracer().getCrossProcessDataCache().getOutgoingSerializableInstance().getCorId();
				feedbackChannel.info("JavaGatewayFlowTracer : Correlation Id is : " +luwUuid);
			}
		}
		return luwUuid;
	}

	/**
	 * Chooses one of three modes from what the request carries and applies that mode's
	 * program-name pattern. No commarea and no channel: without IPIC, a standalone 81-byte region,
	 * which needs inject.guid and the no-data pattern; with IPIC, a new WILY_CHANNEL channel and
	 * then channel mode. Commarea present: needs inject.guid and the commarea pattern. The id is
	 * generated only after these checks pass, because generating it advances luwState.
	 */
	@SuppressWarnings("rawtypes")
	void insertDecoration(IAgent agent,final Map<String, Object> propertiesMap, Object channel, Object commarea, Class classOfEciRequest, Object eciRequest,boolean propFlagEnable, String programName) {
		try {
			// A null name becomes empty, so a pattern that does not match the empty string rejects
			// requests without a program name.
			if (programName == null) {
				programName="";
			}
			if (commarea == null) {
				// no channel
				if (channel == null) {
					
					if (!IPICisSupported) {
						if( !guidInjectionByTracer ) {
							return;
						}
						if (nodataProgramNamePattern != null) {
							if (!nodataProgramNamePattern.matcher(programName).matches()) {
								return; // not one we choose to insert guid and sequence with
							}
						}
						String uuid = generateUUIDforLUW(agent, classOfEciRequest, eciRequest);
						InsertBufferAndGuidAndSequence(agent,propertiesMap,classOfEciRequest,eciRequest,null,0,uuid,propFlagEnable);
						return;
					}
					if (channelProgramNamePattern != null) {
						if (!channelProgramNamePattern.matcher(programName).matches()) {
							return;
						}
					}
					try {
						// A missing channel class raises NoClassDefFoundError, which is caught
						// separately because it is not an Exception.
						Constructor<?> channelConstructor = JavaGatewayNameFormatter.loadChannelConstructor(eciRequest);
						Object newChannelInsertedByTracer = channelConstructor.newInstance(SYSVIEW_INTEGRATION_CHANNEL);
						Method setChannelMethod = eciRequest.getClass().getMethod(kSetChannelMethodKey, newChannelInsertedByTracer.getClass());
						setChannelMethod.invoke(eciRequest, newChannelInsertedByTracer);
						channel = newChannelInsertedByTracer;
						weAddedAChannel = true;
					} catch (Exception ex) {
			            feedbackChannel.debug(module,  ex.getLocalizedMessage());
						return;
			          }catch(NoClassDefFoundError t) {
			              // the channel classes are not available on the classpath
			              feedbackChannel.debug(t);
			              return;
			          }
				} else { // With Channel Mode ...
					if (channelProgramNamePattern != null) {
						if (!channelProgramNamePattern.matcher(programName).matches()) {
							return;
						}
					}
				}
				// getContainer(String) serves as an existence test, where a thrown exception means
				// the container is absent; the createContainer(String, String) overload is used
				// for every container added below.
				Class[] getContainerParms = new Class[1];
				getContainerParms[0] = String.class;
				Method getContainerMethod = channel.getClass().getMethod(kGetContainerMethodKey, getContainerParms);
				Method createContainerMethod = channel.getClass().getMethod(kCreateContainerMethodKey, String.class, String.class);

				String uuid;
				try {
					// this will throw an exception if it is not there
					getContainerMethod.invoke(channel, SYSVIEW_INTEGRATION_GUID);
				} catch (Exception e) { // exception means we didn't set a guid
					// container needs to be created to contain guid
					uuid = generateUUIDforLUW(agent,classOfEciRequest, eciRequest);
					// create guid container with returning uuid
					createContainerMethod.invoke(channel, SYSVIEW_INTEGRATION_GUID, uuid);
					// Only a GUID the tracer created marks the request as decorated; a
					// caller-supplied GUID leaves weDecorated false and luwUuid unchanged.
					insertedGUIDContainer = true;
					weDecorated = true;

				}

				// only create our own sequence ID if one doesn't exist
				try {
					// this will throw an exception if it is not there
					getContainerMethod.invoke(channel, SYSVIEW_SEQUENCE_ID_NAME);
				} catch (Exception e) { // exception means it didn't exist and we set one for them

					// create SESSION_SEQ container with "1:1"
					createContainerMethod.invoke(channel, SYSVIEW_SEQUENCE_ID_NAME, SYSVIEW_SEQUENCE_ID_VALUE);
					// The sequence and flag containers are recorded so cleanup deletes them, but
					// they do not set weDecorated.
					insertedSeqIDContainer = true;

				}
				
				// only create our own Tracer Prop Flag container if one doesn't exist
				try {
					// this will throw an exception if it is not there
					getContainerMethod.invoke(channel, SYSVIEW_TT_PROP_FLAG);
				} catch (Exception e) { // exception means it didn't exist and we set one for them

					// create Tracer Prop Flag container with value
					if( propFlagEnable) {
						createContainerMethod.invoke(channel, SYSVIEW_TT_PROP_FLAG, SYSVIEW_TT_PROP_FLAG_VALUE_TRUE);
					} else {
						createContainerMethod.invoke(channel, SYSVIEW_TT_PROP_FLAG, SYSVIEW_TT_PROP_FLAG_VALUE_FALSE);
					}
					insertedPropFlagContainer = true;

				}
				
				// only create the correlation id container if one doesn't exist
				try {
					// As with the GUID, a caller-supplied correlation-id container is kept and not
					// recorded for deletion.
					getContainerMethod.invoke(channel, NEW_CORRELATION_ID);
				} catch (Exception e) {
					String corId = new CorrelationId().getOutgoingCorrelationIdStrippedForHeader();
					// create correlation id container with value
					createContainerMethod.invoke(channel, NEW_CORRELATION_ID, corId);
					insertedCorIdContainer = true;
					feedbackChannel.info("Channel Mode :Cor id set to channel "+corId);
				}
				if ( propertiesMap != null) {
					// Records channel as the communication method, which addParameters then
					// publishes.
					propertiesMap.put(JavaGatewayNameFormatter.kCommunicationMethodParameterKey, JavaGatewayNameFormatter.kCommunicateCTGChannel);
				}
				return;
			} else { // this is commarea mode ...
				if( !guidInjectionByTracer ) {
					return;
				} else {
					if (commareaProgramNamePattern != null) {
						if (!commareaProgramNamePattern.matcher(programName).matches()) {
							return;
						}
					}
					String uuid = generateUUIDforLUW(agent, classOfEciRequest, eciRequest);
					// Its boolean result is not used.
					CheckAndInsertGUIDAndSequence(agent,propertiesMap,classOfEciRequest, eciRequest, commarea, uuid,propFlagEnable);
					return;
				}
			}
		} catch (Exception ex) {
			if (feedbackChannel != null) {
				feedbackChannel.error(module,  "Failed to insert decoration: " + ex.getLocalizedMessage(), ex);
			} else {
				ex.printStackTrace();
			}
		}
	}

	/**
	 * The field is static, so switching IPIC off here affects every thread.
	 */
	private static final void setIpicIsSupported(boolean isSupported) {
		IPICisSupported = isSupported;
	}

	private static final void setReportOldCtgErrorOnlyOnce(boolean reportOnce) {
		reportOldCTGErrorOnlyOnce = reportOnce;
	}
}
