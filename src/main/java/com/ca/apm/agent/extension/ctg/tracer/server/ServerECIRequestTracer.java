package com.ca.apm.agent.extension.ctg.tracer.server;

import com.ca.apm.agent.extension.zos.tools.DebugController;
import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.errors.ErrorSnapshotFeatureFactory;
import com.wily.introscope.agent.stat.IDataAccumulator;
import com.wily.introscope.agent.stat.IIntegerAverageDataAccumulator;
import com.wily.introscope.agent.stat.IIntegerFluctuatingCounterDataAccumulator;
import com.wily.introscope.agent.stat.ILongFluctuatingCounterDataAccumulator;
import com.wily.introscope.agent.stat.ILongIntervalCounterDataAccumulator;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.introscope.agent.trace.ProbeIdentification;
import com.wily.introscope.agent.trace.hc2.BlamePointTracer;
import com.wily.introscope.stat.blame.BlameStackSnapshot;
import com.wily.util.properties.AttributeListing;
import com.wily.wilyassert.Assertion;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * This tracer handles executeECI and executeISC probes. startTrace reads the Server and Program
 * fields from the request's superclass and stores the derived names in the InvocationData.
 * finishTrace turns them into per-program, all-program and per-gateway metrics.
 */
public final class ServerECIRequestTracer extends BlamePointTracer {
	private static final String CLASS_NAME = "ServerECIRequestTracer";
	/**
	 * startTraceCompletedFor treats a stored start time equal to this value as meaning startTrace
	 * stopped before recording its start time.
	 */
	private static final int UNINITIALIZED_START_TIME = -1;
	/**
	 * This is filled once from the superclass of the first invocation object that reaches
	 * startTrace. All instances and threads then read the Server and Program fields through it,
	 * even if a later invocation object has a different class.
	 */
	private static Class classOfEciRequest = null;

	private String gatewayName;
	private String programName;
	
	// Error condition accumulation
    private String err_detect_errMessage;
    private int cics_RetCode;

    private final DebugController debugger;

    // Gateway Daemon base service names.
    private static final String GLOBAL_STATS_NODE = "CTG Server|CTG_Global_Statistics";

    private static final String INDIVIDUAL_SERVERS_NODE = GLOBAL_STATS_NODE + "|Individual_Servers";

    private static final String GATEWAY_DAEMON_NODE = GLOBAL_STATS_NODE + "|Gateway Daemon";

    private static final String ECI_IPIC_NODE = "CTG Server|CTG_to_CICS_ECI_IPIC";

    public static final String kAggregate_CommArea_Request_Suffix = ":CommArea Aggregate Request Data";
    public static final String kAggregate_CommArea_Reply_Suffix = ":CommArea Aggregate Reply Data";
    public static final String kError_This_Program_Count_Suffix = ":Aggregate Errors";

    public static final String kAggregate_This_Program_ECI_Count_Suffix = ":Aggregate Program Count ECI";
    public static final String kAggregate_This_Program_IPIC_Count_Suffix = ":Aggregate Program Count IPIC";
    public static final String kAggregate_All_Programs_ECI_Count_Suffix = ":Program Aggregate Count ECI";
    public static final String kAggregate_All_Programs_IPIC_Count_Suffix = ":Program Aggregate Count IPIC";
    public static final String kAggregate_All_Programs_RspTime_Suffix = ":Program Average Response Time (ms)";
    public static final String kAggregate_All_Programs_Error_Count_Suffix = ":Program Aggregate Errors";
    public static final String kAggregate_All_Programs_Reqs_per_Interval_Suffix = ":Program Invocations Per Interval";

    public static final String kDetail_Program_RspTime_Suffix = ":Average Response Time (ms)";
    public static final String kDetail_Program_Concur_Invokes_Suffix = ":Concurrent Invocations";
    public static final String kDetail_Program_Error_Interval_Suffix = ":Errors Per Interval";
    public static final String kDetail_Program_Reqs_per_Interval_Suffix = ":Responses Per Interval";
    public static final String kDetail_Program_Stall_Count_Suffix = ":Stall Count";

    // CICS return codes for common error conditions
    public static final int kError_ERR_NO_CICS          =  -3;
    public static final int kError_ERR_CICS_DIED        =  -4;
    public static final int kError_ERR_REQUEST_TIMEOUT  =  -5;
    public static final int kError_ERR_RESPONSE_TIMEOUT =  -6;
    public static final int kError_ERR_TRANSACTION_ABEND =  -7;
    public static final int kError_ERR_RESOURCE_SHORTAGE = -16;
    public static final int kError_ERR_NO_SESSIONS = -17;
    
    public static final int kError_ERR_UNKNOWN_SERVER =  -22;
    
    public static final String kError_NO_CICS          =	GATEWAY_DAEMON_NODE + ":Unable To Connect To CICS Errors ERR_NO_CICS";
    public static final String kError_CICS_DIED        =	GATEWAY_DAEMON_NODE + ":CICS Terminated Errors ERR_CICS_DIED";
    public static final String kError_REQUEST_TIMEOUT  =	GATEWAY_DAEMON_NODE + ":Request Timeout Errors ERR_REQUEST_TIMEOUT";
    public static final String kError_RESPONSE_TIMEOUT = 	GATEWAY_DAEMON_NODE + ":Response Timeout Errors ERR_RESPONSE_TIMEOUT";
    public static final String kError_TRANSACTION_ABEND =  	GATEWAY_DAEMON_NODE + ":Transaction Abend Errors ERR_TRANSACTION_ABEND";
    public static final String kError_RESOURCE_SHORTAGE =   GATEWAY_DAEMON_NODE + ":Resource Shortage Errors ERR_RESOURCE_SHORTAGE";
    public static final String kError_NO_SESSIONS  = 		GATEWAY_DAEMON_NODE + ":No Sessions Available Errors ERR_NO_SESSIONS";
   
    public static final String kError_UNKNOWN_SERVER = GATEWAY_DAEMON_NODE + ":Unrecognized CICS Server Name Errors ERR_UNKNOWN_SERVER";

    public static final String kBackend_Release_Num_Wily  = "@@@WILY_RELEASE_PLACE_HOLDER@@@";
    public static final String kBackend_Build_Num_Wily = "@@@WILY_BUILD_NUMBER_PLACE_HOLDER@@@";
    public static final String kAgent_Stats_ECI_Build = "Agent Stats:CTG PP Build and Release";


    /**
     * This is compared against the per-thread initial value of 0.
     */
    public static final Long kFlag_Type_ON = new Long(1);

    // Keys to the ProbeInformation map for conveying state data from the startTrace
    // method to finishTrace
    public static final String kComponentName_Key = "CTG_CompontName";
    public static final String kGlobalsName_Key = "CTG_GlobalsName";
    public static final String kGatewayName_Key = "CTG_GatewayName";
    public static final String kProgramName_Key = "CTG_ProgramName";

    /** Name of the 'Program' field in the ECIRequest class */
    public static final String kProgramField = "Program";
    public static final String kServerField = "Server";

    /**
     * Per-thread flag recording whether the build/version info has been marked as sent.
     */
    private static ThreadLocal<Object> tls_Sent_Build_Version   // Long
                                        = new ThreadLocal<Object>()
                                            {
                                                @Override
                                                protected synchronized Object initialValue()
                                                {
                                                    return new Long(0);
                                                };
                                            };

    /**
     * This holds the server name last stored by startTrace on this thread. It starts as null.
     */
    public static ThreadLocal<Object> eci_Server_Name       // String
                                        = new ThreadLocal<Object>()
                                            {
                                                @Override
                                                protected synchronized Object initialValue()
                                                {
                                                    return null;
                                                };

                                            };

    /**
     * True once an inner IPIC call has been made on this thread
     */
    private static ThreadLocal<Boolean> ipicCallStatus = new ThreadLocal<Boolean>() {
        @Override
        protected synchronized Boolean initialValue() {
            // Each thread starts with no inner IPIC call recorded.
            return false;
        };
    };


    public ServerECIRequestTracer(IAgent agent,
            AttributeListing parameters,
            ProbeIdentification probe,
            Object sampleTracedObject)
    {
        super(agent, parameters, probe, sampleTracedObject);
        // The debugger must exist before the first printDebugMessage, which writes through it.
        debugger = new DebugController(agent);
        printDebugMessage("In constructor");

        programName = null;
        gatewayName = null;
        cics_RetCode = 0;
        err_detect_errMessage = null;

        try
        {
            /* Mark this agent as having sent the build/version info */
            Long flag_valLONG = get_BuildVersion_Sent_Flag();
            long flag_val = flag_valLONG.longValue();

            // The flag starts as 0 on each thread and only ever changes here from 0 to
            // kFlag_Type_ON. It is set on the thread that constructs the tracer.
            if (flag_val == 0)
            {
            	set_BuildVersion_Sent_Flag (kFlag_Type_ON);
            }
        }
        catch (Exception ex)
        {
        	printDebugMessage("Constructor exception", ex);
        }
    }
 
    /**
     * This tracer's own accumulator is a long average for the formatted metric name.
     */
    protected final IDataAccumulator createDataAccumulator(String formattedMetricName) {
        return getDataAccumulatorFactory().safeGetLongAverageDataAccumulator(formattedMetricName);
    }
    
    
    /**
     * Extract the Server Name from the ECIRequest object's Server field.
     * 
     * @param classOfEciRequest		superClass of the request. 
     * @param invokeObject			a pointer to the invocation object
     * @return		the cleaned server/gateway name, or null if it could not be found
     */
    private String extract_Server_Name_From_Rcvd_ClientRequest(Class classOfEciRequest, Object invokeObject)
    {
        String gatewayName = null;
        int url_Index, url_End;
        Field serverField;

        try
        {
            // getDeclaredField sees only fields declared on the given class, and it throws rather
            // than returning null when the field is absent. The catch below then leaves the name
            // null.
            serverField = classOfEciRequest.getDeclaredField(kServerField);
            if (serverField != null)
            {
                // A non-String value throws ClassCastException, which is handled by the same
                // catch.
                gatewayName = (String) serverField.get(invokeObject);
                if (gatewayName != null)
                {
                    printDebugMessage(" ---WILY--- SrvECI_extractServerNameFromCommArea() - Found Server=" + gatewayName);
                }
                else
                {
                    printDebugMessage(" ---WILY--- SrvECI_extractServerNameFromRcvdClientRequest() - DID NOT find Server Name in \"Server\" field");
                    return gatewayName;
                }
            }
            else
            {
                printDebugMessage(" ---WILY--- SrvECI_extractServerNameFromRcvdClientRequest() - got Server Field equals to null");
                return null;
            }
        }
        catch (Exception ex)
        {
            printDebugMessage(" ---WILY--- SrvECI_extractServerNameFromRcvdClientRequest - failed to extract server names from CommArea ", ex);
        }

        /*
         * A gateway name of the form protocol://host:port becomes host__port.
         */
        String portnum_str;
        url_Index = gatewayName.indexOf(":");
        if (url_Index > 0 && gatewayName.charAt(url_Index + 1) == '/')
        {
            int url_End1, url_End2;
            /*
             * Scan for next ":" to terminate a possible DNS style name.
             */
            url_End1 = gatewayName.length();
            // The search starts after the scheme's colon, so it finds the colon that separates
            // host from port.
            url_End2 = gatewayName.indexOf(":", url_Index + 1);
            if (url_End2 > 0 && url_End2 < url_End1)
                url_End = url_End2;
            else
                url_End = url_End1;

            if (url_End2 > 0)
            {
                // The port text is everything after the second colon up to the end of the string.
                portnum_str = gatewayName.substring(url_End2 + 1, gatewayName.length());
                gatewayName = gatewayName.substring(url_Index + 3, url_End);
                gatewayName += "__" + portnum_str;
            }
            else
                gatewayName = gatewayName.substring(url_Index + 3);
        }

        return gatewayName;
    }

	/**
	 * Extract the Program Name from the ECIRequest object's Program field. 
	 * 
	 * @param classOfEciRequest			superClass of the request. 
	 * @param invokeObject				a pointer to the invocation object
	 * @return		the program name, or null if it could not be found
	 */
    private String extract_Program_Name_From_Rcvd_ClientRequest(Class classOfEciRequest, Object invokeObject)
    {
        Field progField;
        String programName = null;

        try
        {
            // On any exception the program name stays null and the failure goes to the module
            // feedback error log, unlike the server lookup, which only writes a debug message.
            progField = classOfEciRequest.getDeclaredField(kProgramField);
            if (progField != null)
            {
                programName = (String) progField.get(invokeObject);
                if (programName == null)
                {
                    printDebugMessage(" ---WILY--- SrvECI_extractProgramNameFromRcvdClientRequest() - DID NOT find Program Name in \"Program\" field");
                    programName = null;
                }
            }
            else
            {
                printDebugMessage(" ---WILY--- SrvECI_extractProgramNameFromRcvdClientRequest() - got Program Field equals to null");
                return null;
            }
        }
        catch (Exception ex)
        {
            getModuleFeedback().error(" ---WILY--- SrvECI_extractProgramNameFromRcvdClientRequest - failed to extract program names from CommArea " + ex);
        }

        return programName;
    }
    
	
	@Override
	public void ITracer_startTrace(int tracerIndex, InvocationData data) {
        switch (CallType.fromData(data)) {
            case IPIC_ONLY:
                // The flag is per thread and stays set through this call's finishTrace, so an
                // enclosing executeECI on the same thread sees it when that outer call finishes.
                rememberInnerIpicCall();
                break;
            case ECI_OR_IPIC:
                // This is a real ECI call or simply a wrapper for the real call: only an inner IPIC call made from now on counts.
                forgetInnerIpicCall();
                break;
            default:
                // Not tracing in this case
                return;
        }

        Object invokeObject;
        try {
            invokeObject = data.getInvocationObject();
            if (invokeObject == null) {
                printDebugMessage(" ---WILY--- SrvECI_startTrace - got Invocation Object as NULL ");
                return;
            }

            // The cache is set only when empty. A null class or superclass leaves it empty and
            // stops tracing for this call.
            if (classOfEciRequest == null) {
                Class invoke_Class = invokeObject.getClass();

                if (invoke_Class == null) {
                    printDebugMessage(" ---WILY--- SrvECI_startTrace - got invokeObject.getClass() == null");
                    return;
                }
                classOfEciRequest = invoke_Class.getSuperclass();

                if (classOfEciRequest == null) {
                    printDebugMessage(" ---WILY--- SrvECI_startTrace - got invokeObject.getSuperclass() == null");
                    return;
                }
            }
        } catch (Exception ex) {
            printDebugMessage("  ---WILY--- startTrace exception1",ex);
            return;
        }

        try {
            String stack_gateway_name = extract_Server_Name_From_Rcvd_ClientRequest(classOfEciRequest, invokeObject);
            String stack_program_name = extract_Program_Name_From_Rcvd_ClientRequest(classOfEciRequest, invokeObject);
            // Returning here, before the wall-clock start time is stored, is what makes
            // startTraceCompletedFor report false. finishTrace then records nothing for this call.
            if ((stack_gateway_name == null) || (stack_program_name == null)) {
                return;
            }
            // The per-thread server name is overwritten on every call that yields both names.
            // Nothing in this class clears it.
            set_eci_Server_Name(stack_gateway_name);
            data.put(kGatewayName_Key, stack_gateway_name);
            data.put(kProgramName_Key, stack_program_name);

            // For gateway "host__2006" and program "PROG1", the globals name is "CTG
            // Server|CTG_Global_Statistics|Individual_Servers|host__2006". The component name is
            // "CTG Server|CTG_to_CICS_ECI_IPIC|host__2006|PROG1".
            String stack_eci_GlobalsName = INDIVIDUAL_SERVERS_NODE + '|' + stack_gateway_name;
            String stack_eci_ComponentName = ECI_IPIC_NODE + '|' + stack_gateway_name + '|' + stack_program_name;

            data.setComponentNameAt(stack_eci_ComponentName, tracerIndex);
            data.put(kComponentName_Key, stack_eci_ComponentName);
            // finishTrace reads these keys back. The component name being present is what lets it
            // build every metric name.
            data.put(kGlobalsName_Key, stack_eci_GlobalsName);
        } catch (Exception ex) {
            printDebugMessage("  ---WILY--- startTrace exception2",ex);
            return;
        }

        // set to the current time in milliseconds
        data.storeWallClockStartTime();
    }

	

    
    
	@Override
	public synchronized void ITracer_finishTrace(int tracerIndex, InvocationData data) {
        boolean error_reported = false;
        final Object invokeObject = data.getInvocationObject();
        if(invokeObject == null)
        {
            Assertion.wilyAssert("    ---WILY--- finishTrace_ServerECI unable to obtain InvocationObject");
            return;
        }

        // An earlier part of startTrace() may have failed so first check for
        // the presence of a valid component name.
        if (!startTraceCompletedFor(data)) {
            return;
        }

        // Only process top-level ECI/IPIC method calls.  Ignore inner IPIC methods called in
        // the middle of an ECI call.  The inner IPIC method is only important in a stand-alone IPIC call.
        // (The only side effect of invoking an inner IPIC method is that the innerIpicCallWasMade() static property gets set.)
        CallType callType = CallType.fromData(data);
        // An executeISC nested inside an executeECI sets the flag in its own startTrace and
        // records its metrics as IPIC_ONLY when it finishes first. The enclosing ECI call is then
        // dropped here so that one request is not counted twice. The flag is cleared so the next
        // top-level call on this thread starts clean.
        if (callType == CallType.ECI_OR_IPIC && innerIpicCallWasMade()) {
            forgetInnerIpicCall();
            return;
        }

        String stack_eci_ComponentName =  (String) data.get(kComponentName_Key);
        String stack_eci_GlobalsName = (String) data.get(kGlobalsName_Key);
        gatewayName = (String) data.get(kGatewayName_Key);
        programName = (String) data.get(kProgramName_Key);

        boolean skip_global_stats = false;
        if (stack_eci_ComponentName == null) {
            return;
        }

        // This is reset per call, so a call whose return code cannot be read never keeps an
        // earlier call's code.
        cics_RetCode = 0;

        // Create metrics for the length of the commareas.
        long commareaRequestLength = 0;
        long commareaReplyLength   = 0;

        IIntegerFluctuatingCounterDataAccumulator ciCounter = null;

        // The component name ends in ":execute" only if the program name does. For such calls only
        // this tracer's counter is decremented, and no other metric is recorded.
        if (stack_eci_ComponentName.endsWith(":execute")) {
            ciCounter = data.getCounterAt(tracerIndex);
            if(ciCounter != null) {
                ciCounter.IIntegerFluctuatingCounterDataAccumulator_decrement();
            }

            return;
        }

        // Read the CICS return code and commarea lengths from the request's superclass.
        try {
            Class invoke_Class = invokeObject.getClass();
            if (invoke_Class == null) {
                return;
            }
            Class eci_SuperClass = invoke_Class.getSuperclass();
            if (eci_SuperClass == null) {
                return;
            }

            // The field and methods are looked up on the immediate superclass only. Any missing
            // value returns before any metric is written, so such a call leaves no trace at all.
            Field cicsRcField = eci_SuperClass.getDeclaredField("Cics_Rc");
            if (cicsRcField == null) {
                return;
            }

            Integer retCode = (Integer)cicsRcField.get(invokeObject);
            if (retCode == null) {
                return;
            }
            cics_RetCode = retCode;

            // A null parameter-type list means a method that takes no arguments.
            Method lengthMethod = eci_SuperClass.getDeclaredMethod("getCommareaOutboundLength", null);
            if (lengthMethod == null) {
                return;
            }
            
            Integer commLength = (Integer) lengthMethod.invoke(invokeObject, (Object[]) null);
            if (commLength != null) {
                commareaRequestLength = commLength.intValue();
            }

            lengthMethod = eci_SuperClass.getDeclaredMethod("getCommareaInboundLength", (Class[]) null);
            if (lengthMethod == null) {
                return;
            }

            commLength = (Integer)lengthMethod.invoke(invokeObject, (Object[]) null);
            if (commLength != null) {
                commareaReplyLength = commLength.intValue();
            }

            // Only negative CICS return codes count as errors. Zero and positive codes go straight
            // to the normal metrics.
            if (cics_RetCode < 0) {
                // Error or abend condition occurred.
                String cicsRcString = stringFromSuperclassMethod(invokeObject, "getCicsRcString");
                // Without the return-code text no error metric is written, and the normal metrics
                // for this call are skipped as well.
                if (cicsRcString == null) {
                    return;
                }

                err_detect_errMessage = "Program invoke error: " + cics_RetCode + "  " + cicsRcString + "  Program="+programName + "  Gateway="+gatewayName;
                String errorMetricName;
                String formattedMetricName;

                // The per-interval error metric, the boundary error and error_reported are set
                // only when the error snapshot feature accepts the message. The exception path
                // below and the aggregate error count both depend on that flag.
                if (ErrorSnapshotFeatureFactory.flagErrorInManagedApplication(err_detect_errMessage)) {
                    errorMetricName = stack_eci_ComponentName + kDetail_Program_Error_Interval_Suffix;
                    getAgent().IAgent_getComponentTracer().noteBoundaryError();
                    addRequestPerInterval(errorMetricName);
                    error_reported = true;
                }

                // Known codes map to fixed metric names. Any other negative code builds its name
                // from the return-code text, so each distinct text gets its own metric under the
                // Gateway Daemon node.
                if (cics_RetCode == kError_ERR_NO_CICS) {
                	formattedMetricName = kError_NO_CICS;
                  } else if (cics_RetCode == kError_ERR_CICS_DIED) {
                      formattedMetricName = kError_CICS_DIED;
                  } else if (cics_RetCode == kError_ERR_REQUEST_TIMEOUT) {
                      formattedMetricName = kError_REQUEST_TIMEOUT;
                  } else if (cics_RetCode == kError_ERR_RESPONSE_TIMEOUT) {
                      formattedMetricName = kError_RESPONSE_TIMEOUT;
                  } else if (cics_RetCode == kError_ERR_TRANSACTION_ABEND) {
                      formattedMetricName = kError_TRANSACTION_ABEND;
                  } else if (cics_RetCode == kError_ERR_RESOURCE_SHORTAGE) {
                      formattedMetricName = kError_RESOURCE_SHORTAGE;
                  } else if (cics_RetCode == kError_ERR_NO_SESSIONS) {
                      formattedMetricName = kError_NO_SESSIONS;
                  } else if (cics_RetCode == kError_ERR_UNKNOWN_SERVER)
                  {
                      formattedMetricName = kError_UNKNOWN_SERVER;
                  } else {
                      // "Rare" message text. Not a common error.
                      formattedMetricName = new StringBuilder().append(GATEWAY_DAEMON_NODE).append(":CICS Errors ").append(cicsRcString).toString();
                  }
                increment(formattedMetricName);

                // The per-program error metric name includes the return-code text, giving one
                // counter per program and text.
                formattedMetricName = stack_eci_ComponentName + kError_This_Program_Count_Suffix + " " + cicsRcString;
                increment(formattedMetricName);
            }
        } catch (Exception ex) {
        	printDebugMessage("finishTrace exception1",ex);
            return;
        }

        try {
            // A thrown exception is reported only when the CICS return code has not already
            // reported an error for this call.
            if (!error_reported) {
                // Not already reported error detected via transaction results
                if (data.hasInvocationThrownException()) {
                    err_detect_errMessage = data.getInvocationThrownException().getMessage();
                    // If the exception has no message, string concatenation makes this start with
                    // "null".
                    err_detect_errMessage = err_detect_errMessage + "  Program="+programName + "  Gateway="+gatewayName;
                    String errorMetricName;

                    if (ErrorSnapshotFeatureFactory.flagErrorInManagedApplication(err_detect_errMessage)) {
                        errorMetricName = stack_eci_ComponentName + kDetail_Program_Error_Interval_Suffix;
                        getAgent().IAgent_getComponentTracer().noteBoundaryError();
                        addRequestPerInterval(errorMetricName);
                        error_reported = true;
                    }
                }
            }

            String formattedMetricName;
            IIntegerAverageDataAccumulator average;
            ILongFluctuatingCounterDataAccumulator accumulator;

            formattedMetricName = stack_eci_ComponentName + kDetail_Program_RspTime_Suffix;
            average = getDataAccumulatorFactory().safeGetIntegerAverageDataAccumulator(formattedMetricName);
            // The elapsed time is measured from the start time stored at the end of startTrace.
            average.IIntegerAggregatingDataAccumulator_recordDataPoint(data.getWallClockElapsedTimeAsInt());

            // This metric represents the number of concurrent invocations.  Perform a void increment/decrement of 0
            // to ensure that this metric is included in the metric limit since not all of the others are incremented.
            formattedMetricName = stack_eci_ComponentName + kDetail_Program_Concur_Invokes_Suffix;
            accumulator = getDataAccumulatorFactory().safeGetLongFluctuatingCounterDataAccumulator(formattedMetricName);
            accumulator.ILongFluctuatingCounterDataAccumulator_add(0);

            // This metric represents the number of interval errors.  Perform a void increment of 0 (which is
            // treated as no error) to ensure that this metric is included in the metric limit since not all
            // of the others are incremented.
            if (!error_reported) {
                final String errorMetricName = stack_eci_ComponentName + kDetail_Program_Error_Interval_Suffix;
                getDataAccumulatorFactory().getLongIntervalCounterDataAccumulator(errorMetricName).ILongIntervalCounterDataAccumulator_addBatchIncidents(0);
            }

            // This metric counts one response for this interval.
            formattedMetricName = stack_eci_ComponentName + kDetail_Program_Reqs_per_Interval_Suffix;
            addRequestPerInterval(formattedMetricName);

            // This metric represents the number of stall conditions.  Perform a void increment of 0
            // to ensure that this metric is included in the metric limit since not all of the others are incremented.
            formattedMetricName = stack_eci_ComponentName + kDetail_Program_Stall_Count_Suffix;
            accumulator = getDataAccumulatorFactory().safeGetLongFluctuatingCounterDataAccumulator(formattedMetricName);
            accumulator.ILongFluctuatingCounterDataAccumulator_add(0);

            String eciMetric = stack_eci_ComponentName + kAggregate_This_Program_ECI_Count_Suffix;
            String ipicMetric = stack_eci_ComponentName + kAggregate_This_Program_IPIC_Count_Suffix;
            adjustMetricForCallType(callType, eciMetric, ipicMetric);

            String serverCommareaRequestMetric = stack_eci_ComponentName + kAggregate_CommArea_Request_Suffix;
            String serverCommareaReplyMetric   = stack_eci_ComponentName + kAggregate_CommArea_Reply_Suffix;

            // Lengths of zero or less are ignored inside addCommareaLength, so calls without a
            // commarea add nothing.
            addCommareaLength(serverCommareaRequestMetric, commareaRequestLength, null);
            addCommareaLength(serverCommareaReplyMetric, commareaReplyLength, null);
            // End detail Program_* metric outputs

            // Begin Program_* metric outputs
            formattedMetricName = ECI_IPIC_NODE + kAggregate_All_Programs_Reqs_per_Interval_Suffix;
            // This aggregate covers every gateway and program under the ECI/IPIC node. The
            // globals-name metrics below are per gateway.
            addRequestPerInterval(formattedMetricName);

            // Update the aggregate error count when an error has been reported for this call.
            if (error_reported) {
                formattedMetricName = ECI_IPIC_NODE + kAggregate_All_Programs_Error_Count_Suffix;
                increment(formattedMetricName);
            }

            eciMetric = ECI_IPIC_NODE + kAggregate_All_Programs_ECI_Count_Suffix;
            ipicMetric = ECI_IPIC_NODE + kAggregate_All_Programs_IPIC_Count_Suffix;
            adjustMetricForCallType(callType, eciMetric, ipicMetric);
            
            formattedMetricName = ECI_IPIC_NODE + kAggregate_All_Programs_RspTime_Suffix;
            average = getDataAccumulatorFactory().safeGetIntegerAverageDataAccumulator(formattedMetricName);
            average.IIntegerAggregatingDataAccumulator_recordDataPoint(data.getWallClockElapsedTimeAsInt());

            // End Program_* metric outputs
            // Globals names ending in ":execute" get no global statistics.
            if (stack_eci_GlobalsName == null) {
                skip_global_stats = true;
            } else if (stack_eci_GlobalsName.endsWith(":execute")) {
                skip_global_stats = true;
            }

            if (!skip_global_stats) {
                eciMetric = stack_eci_GlobalsName + kAggregate_All_Programs_ECI_Count_Suffix;
                ipicMetric = stack_eci_GlobalsName + kAggregate_All_Programs_IPIC_Count_Suffix;
                adjustMetricForCallType(callType, eciMetric, ipicMetric);
                
                formattedMetricName = stack_eci_GlobalsName + kAggregate_All_Programs_RspTime_Suffix;
                average = getDataAccumulatorFactory().safeGetIntegerAverageDataAccumulator(formattedMetricName);
                average.IIntegerAggregatingDataAccumulator_recordDataPoint(data.getWallClockElapsedTimeAsInt());

                formattedMetricName = stack_eci_GlobalsName + kAggregate_All_Programs_Reqs_per_Interval_Suffix;
                addRequestPerInterval(formattedMetricName);

                // Create metrics for the length of the commareas.
                String globalCommareaRequestMetric = stack_eci_GlobalsName + kAggregate_CommArea_Request_Suffix;
                String globalCommareaReplyMetric   = stack_eci_GlobalsName + kAggregate_CommArea_Reply_Suffix;

                addCommareaLength(globalCommareaRequestMetric, commareaRequestLength, null);
                addCommareaLength(globalCommareaReplyMetric, commareaReplyLength, null);

                // End Gateway_* metric outputs
            }
        } catch (Exception ex) {
            printDebugMessage("finishTrace exception2",ex);
            return;
        }
    }

    /**
     * Adjust the metrics aggregate for the given eci and ipic count metrics, based on the given call type.
     * @param callType  type of call being adjusted for
     * @param eciMetric ECI metric to increment
     * @param ipicMetric IPIC metric to increment
     */
    private void adjustMetricForCallType(CallType callType, String eciMetric, String ipicMetric) {
        // UNKNOWN increments neither metric.
        if(callType == CallType.ECI_OR_IPIC) {
            increment(eciMetric);
        } else if(callType == CallType.IPIC_ONLY) {
            increment(ipicMetric);
        }
    }

    private void increment(String metricName) {
        IIntegerFluctuatingCounterDataAccumulator accumulator;
        accumulator =
                getDataAccumulatorFactory().safeGetIntegerFluctuatingCounterDataAccumulator(metricName);
        accumulator.IIntegerFluctuatingCounterDataAccumulator_increment();
    }

    private void addRequestPerInterval (String metricName) {
        try {
            ILongIntervalCounterDataAccumulator accumulator = getDataAccumulatorFactory().safeGetLongIntervalCounterDataAccumulator(metricName);
            accumulator.ILongIntervalCounterDataAccumulator_addSingleIncident();
        }

        catch (Exception e) {
           	printDebugMessage("addRequestPerInterval failed for metric name " + metricName);
        }
    }

	/**
	 * This returns the code from the last finishTrace on this instance, whichever thread ran it.
	 * It is 0 until a code has been read.
	 */
	public int getCicsRc() {
		return cics_RetCode;
	}

	/** 
	 * @return always null
	 */
	public String getCicsRcString() {
		return null;
	}

	/**
	 * This returns the last error message built by finishTrace, or null if no error has been seen
	 * yet.
	 */
	public String toString() 
	{
		return err_detect_errMessage;
	}

    public static Long get_BuildVersion_Sent_Flag () 
    {
        return (Long) tls_Sent_Build_Version.get ();
    }

    public static void set_BuildVersion_Sent_Flag (Long on_flag) 
    {
        tls_Sent_Build_Version.set( on_flag );
    }

    public static String get_eci_Server_Name () 
    {
        return (String) eci_Server_Name.get ();
    }

    public static void set_eci_Server_Name (String serverName)
    {
        eci_Server_Name.set( serverName );
    }

    /**
     * @return true if an inner IPIC call occurred 
     */
    protected static boolean innerIpicCallWasMade() {
        return ipicCallStatus.get();
    }
    
    /**
     * Remember that an inner IPIC call has occurred
     */
    protected static void rememberInnerIpicCall() {
        ipicCallStatus.set(true);
    }
    
    /**
     * Forget that an inner IPIC call has occurred
     */
    protected static void forgetInnerIpicCall() {
        ipicCallStatus.set(false);
    }

    /**
     * Invoke a no-argument method of the object's superclass
     * @param object Object to invoke method on
     * @param methodName method to call
     * @return result of calling the named method
     */
    private Integer integerFromSuperclassMethod(Object object, String methodName) throws Exception {
        return (Integer) objectFromSuperclassMethod(object, methodName);
    }
    
    /**
     * Invoke a no-argument method of the object's superclass
     * @param object Object to invoke method on
     * @param methodName method to call
     * @return result of calling the named method
     */
    private String stringFromSuperclassMethod(Object object, String methodName) throws Exception {
        return (String) objectFromSuperclassMethod(object, methodName);
    }
    
    /**
     * Invoke a no-argument method of the object's superclass
     * @param object Object to invoke method on
     * @param methodName method to call
     * @return result of calling the named method
     */
    private Object objectFromSuperclassMethod(Object object, String methodName) throws Exception {
        Class cls = object.getClass();
        if (cls == null) {
            return null;
        }

        if (cls.getName() == null) {
            return null;
        }

        Class superclass = cls.getSuperclass();
        if (superclass == null) {
            return null;
        }

        // A method that is missing from the immediate superclass throws NoSuchMethodException to
        // the caller, which finishTrace catches.
        Method method = superclass.getDeclaredMethod(methodName, (Class[]) null);
        if (method == null) {
            return null;
        }

        return method.invoke(object, (Object[]) null);
    }

    /**
     * The snapshot argument plays no part in the value. Non-positive lengths are dropped before
     * any accumulator is created.
     */
    private void addCommareaLength(String metricName, long dataLength, BlameStackSnapshot snapshot) {
        if (dataLength <= 0) {
            return;
        }

        if (debugger.enabled()){
            // With debugging enabled the length is multiplied by the configured scale, so a scale
            // of 10 turns 100 into 1000.
            dataLength *= debugger.commareaScale();
        }

        ILongFluctuatingCounterDataAccumulator accumulator =
                getDataAccumulatorFactory().safeGetLongFluctuatingCounterDataAccumulator(metricName);

        accumulator.ILongFluctuatingCounterDataAccumulator_add(dataLength);
    }
    
    /**
     * Convenience method for printing to the debug logger 
     * @param message message to print
     */
    private void printDebugMessage(String message) {
        debugger.printDetail(CLASS_NAME + " : " + message);
    }

    /**
     * Convenience method for printing to the debug logger
     * @param message message to print
     * @param e Exception to include the message of
     */
    private void printDebugMessage(String message, Exception e) {
        printDebugMessage(message + " : " + e.getMessage());
    }
    
    /**
     * @param data hold state during the invocation
     * @return true if startTrace was executed for the given data. 
     */
    private boolean startTraceCompletedFor(InvocationData data) {
        // If startTrace never executed, the start time will be UNINITIALIZED_START_TIME
        if (data.getWallClockStartTime() != UNINITIALIZED_START_TIME) {
            return true;
        } else {
            return false;
        }
    }
    
    /**
     * Which kind of call being traced
     */
    private enum CallType {
        UNKNOWN, IPIC_ONLY, ECI_OR_IPIC;

        /**
         * @param data hold state during the invocation
         * @return the type of call being traced
         */
        public static CallType fromData(InvocationData data) {
            // Matching is exact and case-sensitive on the probed method name. Any other method is
            // UNKNOWN and is not traced.
            String methodName = data.getProbeInformation().getProbeIdentification().getProbeMethodName();
            if(methodName.equals("executeECI")) {
                return ECI_OR_IPIC;
            }
            if(methodName.equals("executeISC")) {
                return IPIC_ONLY;
            }
            return UNKNOWN;
        }
    }
}
