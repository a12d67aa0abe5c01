/*
 * Records metrics for calls on CICS Transaction Gateway client objects, recognised by the exact
 * class name of the traced object: TcpJavaGateway, SslJavaGateway and LocalJavaGateway calls are
 * traced, and StatsJavaGateway or unknown objects are not. On entry, ITracer_startTrace asks
 * getCompName for a metric component name. That name comes from the probed method (open, close or
 * flow), the first call parameter read by reflection, and a per-thread API type kept in a static
 * ThreadLocal that all tracer instances share. The per-call fields are instance fields used by
 * every thread, so entry and exit are synchronized. The entry snapshot is stored in the
 * InvocationData, and ITracer_finishTrace restores it before it detects errors from the return
 * code or a thrown exception. It then updates counters, averages and error metrics under the "CTG
 * Client|..." trees.
 */
package com.ca.apm.agent.extension.ctg.tracer.client;

import com.ca.apm.agent.extension.ctg.util.LoggerUtils;
import com.ca.apm.agent.extension.ctg.util.WilyConstants;
import com.ca.apm.agent.extension.zos.tools.DebugController;
import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.errors.ErrorSnapshotFeatureFactory;
import com.wily.introscope.agent.stat.IDataAccumulator;
import com.wily.introscope.agent.stat.IIntegerAverageDataAccumulator;
import com.wily.introscope.agent.stat.IIntegerFluctuatingCounterDataAccumulator;
import com.wily.introscope.agent.stat.ILongIntervalCounterDataAccumulator;
import com.wily.introscope.agent.trace.ConcurrentInvocationCounter;
import com.wily.introscope.agent.trace.IStackElement;
import com.wily.introscope.agent.trace.ITracer;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.introscope.agent.trace.ProbeIdentification;
import com.wily.introscope.agent.trace.ReentrancyLevel;
import com.wily.introscope.agent.trace.cas.ITransactionElement;
import com.wily.introscope.agent.trace.hc2.ASingleInstanceTracerFactoryHC;
import com.wily.util.properties.AttributeListing;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URLClassLoader;
import java.util.Hashtable;

/**
 * One instance serves every thread that calls the probed gateway methods, so the per-call fields
 * below hold only the latest call until saveCallState copies them into that call's InvocationData.
 */
public final class WilyJavaGatewayTracer extends ASingleInstanceTracerFactoryHC {
	private static final String CLASS_NAME = WilyJavaGatewayTracer.class.getSimpleName();
    /**
     * Computed once in the constructor from ReentrancyLevel.kNone and handed back unchanged by
     * ITracerFactory_getReentrancyLevel.
     */
    private final ReentrancyLevel fReentrancyLevel;
    ConcurrentInvocationCounter fConcurrentInvokeParent;
    ITracer fConcurrentTracer;
    IIntegerFluctuatingCounterDataAccumulator fDataAccumulator;
    IIntegerFluctuatingCounterDataAccumulator bci_counter;
    /**
     * finishTrace points this at the ":Concurrent Invocations" accumulator of the base API, sets
     * it to 0, then clears the reference again, so it holds nothing between calls.
     */
    IIntegerFluctuatingCounterDataAccumulator ci_counter;  

	private String gatewayName;
	/**
	 * Program field of an ECI request; appended after the gateway in the detail component name and
	 * quoted in program error messages.
	 */
	private String programName;
	/**
	 * Transid of an EPI START_TRAN request, or the thread's EPI transaction id when the request
	 * carries none.
	 */
	private String tranId;
	/**
	 * Text from the request's getCicsRcString, or "CICS error return code N" when that method
	 * yields null; a single space until it is looked up.
	 */
	private String cics_ErrMessage;
	/**
	 * Last error text built in finishTrace; passed to the error snapshot feature and returned by
	 * toString.
	 */
	private String err_detect_errMessage;
	/**
	 * Integer return value of the traced call, with 0 when the value is null.
	 */
	private int cics_RetCode;

	/**
	 * Set to the details HLQ in the constructor. The timing-window checks append a gateway label
	 * to it with no "|" between them.
	 */
	public String Eci_HLQ;
	public String InvokesPerSecond;
	public String AggregateCount;

	public String errorInterval_Agg_Stats;
	
	/**
	 * Read back in finishTrace after restoreCallState, so startTrace must have stored it through
	 * saveCallState.
	 */
	private String eci_ComponentName; // cached component name for this
										// invocation
	private String eci_base_name;    // root ECI or EPI componentName

	public long is_open;

	/**
	 * Set only on the open path; finishTrace then records the open response time and open count.
	 */
	private boolean request_is_an_open;
	/**
	 * Marks an ECI or EPI flow. Only these calls have their return code checked for errors and get
	 * per-component error counts.
	 */
	private boolean request_is_flow;
	/**
	 * Selects the ":Service ..." count suffixes instead of the request or program suffixes in
	 * finishTrace.
	 */
	private boolean request_is_service_flow;
	/**
	 * True when the request or the thread's API type is EPI. EPI return codes of 3 or more are
	 * then errors, while ECI errors are only negative codes.
	 */
	private boolean tls_uses_epi;
	/**
	 * True only for EPI START_TRAN flows, whose error text and tranId fallback use the transaction
	 * id.
	 */
	private boolean trace_START_details;
	/**
	 * Turns on all request-side metrics in finishTrace; set only on the flow paths.
	 */
	private boolean needs_aggregate_counter;
	
	/**
	 * Computed again in each finishTrace from the return code and any thrown exception.
	 */
	private boolean error_detected;
	/**
	 * True when the thread's EPI transaction id is "_". Such calls count under the CLEAR KEY
	 * suffix and skip the aggregate program or service count.
	 */
	private boolean is_CLEAR_Key;
	/**
	 * When true after restoreCallState, finishTrace records nothing for the call.
	 */
	private boolean skip_tracing;
	/**
	 * Set once startTrace has stored the start time; ITracer_abortTrace clears it.
	 */
	private boolean startTrace_Issued;
	/**
	 * Call_Type of an EPIRequest, compared with the EPI_FLOW_* codes; 0 for other EPI-path
	 * requests.
	 */
	private int flow_type;
	/**
	 * Holds one of the instanceof_* codes, -1 for an unknown class, or 0 when the constructor's
	 * lookup failed; getCompName computes it again on every call.
	 */
	int obj_InstanceOf;
	int parm_InstanceOf;
	/**
	 * First parameter of the current call, kept as the request object.
	 */
	Object requestObject;
	Class tcpgw_class;
	Class eciin_class;
	ClassLoader cloader;
	URLClassLoader uloader;
	
	/**
	 * Sink for printDebugMessage output, created from the agent in the constructor.
	 */
	private final DebugController debugger;

	/**
	 * Metric path segment chosen from the thread's API type, for example "|JCA_ECI"; empty for a
	 * value outside the switch cases.
	 */
	public String str_API_Type;
	/**
	 * Value of the per-thread API type as read at the start of getCompName.
	 */
	public Long curr_Eci_Epi_CallType;
	public String curr_Epi_TranId;
	/**
	 * Working copy of the API type. The flow path may move it between the ECI and EPI base values,
	 * and finishTrace may change it to a JCA or CCF EPI value.
	 */
	long curr_Eci_Epi_Call_value;
	/**
	 * Last thread that entered this tracer; getCompName_Close skips tracing when the closing
	 * thread is a different one.
	 */
	public Thread parentThread;
	/**
	 * Raised by each startTrace and lowered by each finishTrace, including calls whose state was
	 * not saved.
	 */
	int EE_COUNT;

	public static final int CTG_ECI_ERR_NO_CICS = -3;
	public static final int CTG_EPI_ERR_SERVER_DOWN = 20;

	/**
	 * Codes stored in obj_InstanceOf after an exact class-name match.
	 */
	public static final int instanceof_TcpJavaGateway = 1; // com.ibm.ctg.client.TcpJavaGateway instanceof
	public static final int instanceof_SslJavaGateway = 2; // com.ibm.ctg.client.SslJavaGateway instanceof
	public static final int instanceof_LocalJavaGateway = 3; // com.ibm.ctg.client.LocalJavaGateway instanceof
	public static final int instanceof_StatsJavaGateway = 4; // com.ibm.ctg.client.StatsJavaGateway instanceof

	/**
	 * Root of per-gateway detail metrics. When no gateway label is found in a flow name, the name
	 * must start with this plus "|" or the flow is ignored.
	 */
	public static final String kFrontend_Details_Metric_HLQ = "CTG Client|Client_to_Server_Details";
	public static final String kDetail_Aggregate_Request_Count_Suffix = ":Aggregate Request Count";
	public static final String kDetail_Aggregate_Service_Count_Suffix = ":Aggregate Service Count";
	public static final String kDetail_Aggregate_CLEAR_KEY_Count_Suffix = ":Clear Key Invocations Aggregate Count";
	public static final String kDetail_Aggregate_Error_Count_Suffix = ":Aggregate Errors";
	
	/**
	 * Root of aggregate metrics, always followed by str_API_Type, for example "CTG
	 * Client|CTG_Aggregates|JCA_ECI:Program Calls".
	 */
	public static final String kFrontend_Aggregates_Metric_HLQ = "CTG Client|CTG_Aggregates";
	public static final String kAggregate_Open_RspTime_Suffix = ":Connection Open Response Time (ms)";
	public static final String kAggregate_Request_Program_Count_Suffix = ":Program Calls";
	public static final String kAggregate_Service_Count_Suffix = ":Service Calls";
	public static final String kAggregate_Open_Count_Suffix = ":Connection Opens";
	public static final String kAggregate_Error_Count_Suffix = ":Aggregate CTG Errors";
	public static final String kAggregate_Error_Gateway_to_CICS = ":Gateway Connection To CICS Error";
	
	/**
	 * Suffixes appended to a component name to form the full metric name, for example
	 * "<name>:Average Response Time (ms)".
	 */
	public static final String kConcurrent_Invokes_Suffix = ":Concurrent Invocations";	
	public static final String kResponses_per_Interval_Suffix = ":Responses Per Interval";
	public static final String kRspTime_Suffix = ":Average Response Time (ms)";
	public static final String kErrors_per_Interval_Suffix = ":Errors Per Interval";
	public static final String kStall_Count_Suffix = ":Stall Count";
	
    public static final int     EPIRequest_EPI_START_TRAN = 0x07;
    
    public static final int FLOW_REQUEST = 0x01;
    public static final int FLOW_CONFIRM = 0x02;
    public static final int FLOW_REPLY = 0x03;
    public static final int FLOW_ERROR = 0x04;
    public static final int FLOW_HANDSHAKE = 0x05;
    public static final int FLOW_EXCEPTION = 0x06;
    public static final int FLOW_PING = 0x07;
    public static final int FLOW_PONG = 0x08;
    public static final int FLOW_CONFIRM_CALLBACK = 0x09;
    public static final int FLOW_CLOSE = 0x0A;
    public static final int FLOW_REQUEST_AUTHORIZED = 0x0B;
    
    /**
     * Call_Type values of EPIRequest. START_TRAN gets detail naming, GET_EVENT and PURGE_TERMINAL
     * are not counted, and any other value counts as a service flow.
     */
    public static final int EPI_FLOW_INITIALIZE        = 0x1;
    public static final int EPI_FLOW_LIST_SYSTEMS      = 0x3;
    public static final int EPI_FLOW_ADD_TERMINAL      = 0x4;
    public static final int EPI_FLOW_INQUIRE_SYSTEM    = 0x5;
    public static final int EPI_FLOW_DEL_TERMINAL      = 0x6;
    public static final int EPI_FLOW_START_TRAN        = 0x7;
    public static final int EPI_FLOW_REPLY             = 0x8;
    public static final int EPI_FLOW_ATI_STATE         = 0x9;
    public static final int EPI_FLOW_GET_EVENT         = 0xb;
    public static final int EPI_FLOW_PURGE_TERMINAL   = 0xd;
    public static final int EPI_FLOW_ADD_EX_TERMINAL   = 0xe;
    public static final int EPI_FLOW_SET_SECURITY      = 0xf;

	/**
	 * Clears the per-call state and classifies the sample object by its class name. getCompName
	 * repeats that classification for each call.
	 */
	public WilyJavaGatewayTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probe, Object sampleTracedObject)
    {
        super(agent, parameters, probe, sampleTracedObject);

        debugger = new DebugController(agent);
        
        fReentrancyLevel = calculateReentrancyLevel(ReentrancyLevel.kNone);
	    // The creating thread is the first parentThread until a traced call replaces it.
	    parentThread = Thread.currentThread();
        
        Eci_HLQ = kFrontend_Details_Metric_HLQ;
        InvokesPerSecond = ":Invocations Per Second";
        AggregateCount = ":Aggregate Count";
        
        agent.IAgent_getDataAccumulatorFactory();
        eci_ComponentName = null;
        eci_base_name = null;
        requestObject = null;
        ci_counter = null;
        bci_counter = null;
        gatewayName = null;
		programName = null;
		tranId = null;
		cics_RetCode = 0;
        cics_ErrMessage = null;
        err_detect_errMessage = null;
        is_open = 0;
        request_is_an_open = false;
        request_is_flow = false;
        request_is_service_flow = false;
        tls_uses_epi = false;
        trace_START_details = false;
        needs_aggregate_counter = false;
        is_CLEAR_Key = false;
        skip_tracing = false;
        startTrace_Issued = false;
        errorInterval_Agg_Stats = null;
        flow_type = 0;
        EE_COUNT = 0;

        try {
            // A null sample object throws here and is caught, which leaves obj_InstanceOf at 0.
            Class obj_Class = sampleTracedObject.getClass();
            String obj_ClassName = obj_Class.getName() ;

            // Matching is exact on the class name, so subclasses of these gateway classes fall to
            // -1.
            if (obj_ClassName.equals("com.ibm.ctg.client.TcpJavaGateway"))
            	obj_InstanceOf = instanceof_TcpJavaGateway;
            else if (obj_ClassName.equals("com.ibm.ctg.client.SslJavaGateway"))
            	obj_InstanceOf = instanceof_SslJavaGateway;
            else if (obj_ClassName.equals("com.ibm.ctg.client.LocalJavaGateway"))
            	obj_InstanceOf = instanceof_LocalJavaGateway;
            else if (obj_ClassName.equals("com.ibm.ctg.client.StatsJavaGateway"))
            	obj_InstanceOf = instanceof_StatsJavaGateway;
            else {
            	obj_InstanceOf = -1; // unknown invoke class
            }
        } catch(Exception x) {
            printDebugMessage("CONSTRUCTOR: ANOMALY ALERT 2 can't find the class", x);
        }
    }

	/**
	 * The tracer never reports itself as shut off.
	 */
	@Override
	public boolean ITracerFactory_isShutoff() {
		return false;
	}

    public final ReentrancyLevel ITracerFactory_getReentrancyLevel()
	{
		return fReentrancyLevel;
	}
    
    /**
     * Default accumulator type for formatted metric names: a long average.
     */
    protected final IDataAccumulator createDataAccumulator(String formattedMetricName)
	{
		return getDataAccumulatorFactory().safeGetLongAverageDataAccumulator(formattedMetricName);
	}

	protected final IIntegerFluctuatingCounterDataAccumulator createConcurrentDataAccumulator(String formattedMetricName)
	{
		return getDataAccumulatorFactory().safeGetIntegerFluctuatingCounterDataAccumulator(formattedMetricName);
	}

	/**
	 * The agent's name lookup goes through the synchronized getCompName, which also sets the
	 * per-call fields that startTrace reads next.
	 */
	protected String getComponentName(InvocationData data)
	{
		return getCompName(data);
	}

	/**
	 * Returns the component name for this call, or null to mean the call is not traced. As a side
	 * effect it resets and sets the per-call fields and may update the thread's API type, so it
	 * must run inside startTrace's lock.
	 */
	synchronized String getCompName(InvocationData data)
	{
		// Without an invocation object there is no gateway class to classify, so the call is not
		// traced.
		Object invokeObject = data.getInvocationObject();
		if (invokeObject == null) {
			LoggerUtils.getLogger().debug("getComponentName ANOMALY ALERT 3" + " InvocationObject=" + invokeObject);
			return null;
		}
		Class obj_Class = invokeObject.getClass();
		if (obj_Class == null || obj_Class.getName() == null)
			return null;

		// The probe's method name picks the naming route: "open", "close" and "flow" each get
		// special handling.
		String methodName = data.getProbeInformation().getProbeIdentification().getProbeMethodName();
		if (methodName == null)
		    return null;

        String obj_ClassName = obj_Class.getName() ;
		Class parm_Class = null;
		String parm_ClassName = null;
		String stack_eci_ComponentName = null;
		// A name already set on the invocation data is preferred; otherwise the probe's
		// parameterized name pattern is formatted for this call.
		if (data.getOriginalComponentName() != null) {
			stack_eci_ComponentName = data.getOriginalComponentName();
		}
		else {
			stack_eci_ComponentName = formatParameterizedName(data);
		}
		
		// The ThreadLocal starts at kCTG_RESET_Caller on each thread, so this never yields null
		// unless someone stores a null.
		curr_Eci_Epi_CallType = get_Eci_Epi_Call_Type();
        curr_Eci_Epi_Call_value = curr_Eci_Epi_CallType.longValue();  

		// StatsJavaGateway calls and unknown classes both return null here, before any flag is
		// reset.
		obj_InstanceOf = 0;
        if (obj_ClassName.equals("com.ibm.ctg.client.TcpJavaGateway"))
        	obj_InstanceOf = instanceof_TcpJavaGateway;
        else if (obj_ClassName.equals("com.ibm.ctg.client.SslJavaGateway"))
        	obj_InstanceOf = instanceof_SslJavaGateway;
        else if (obj_ClassName.equals("com.ibm.ctg.client.LocalJavaGateway"))
        	obj_InstanceOf = instanceof_LocalJavaGateway;
        else if (obj_ClassName.equals("com.ibm.ctg.client.StatsJavaGateway")) {
        	obj_InstanceOf = instanceof_StatsJavaGateway;
        	return null;
        }
        else {
        	obj_InstanceOf = -1;
            LoggerUtils.getLogger().debug("getComponentName ANOMALY ALERT 4 - STRANGE InvokeObject=" + obj_ClassName);
        	return null;
        }

		//****************** determine and set the API type
		boolean is_eci_request = false;
		// These fields still hold the previous call's values, from any thread, so they are cleared
		// before this call is classified.
		eci_ComponentName = null;
		Object parmObject = null;
		requestObject = null;
		
		tls_uses_epi = false;
		skip_tracing = false;
		trace_START_details = false;
		request_is_service_flow = false;
		is_CLEAR_Key = false;
		request_is_an_open = false;
		request_is_flow = false;
		needs_aggregate_counter = false;
		
		try {
            // request types are told apart by class name
            if (data.getInvocationParameterCount() > 0) {
                // On flow the first parameter is the ECIRequest, EPIRequest or CicsCpRequest whose
                // fields are read later.
                parmObject = data.getInvocationParameterAsObject(0);
                requestObject = parmObject;
                parm_Class = parmObject.getClass();
                parm_ClassName = parm_Class.getName();
            }

            /////////////////////////////////////////////////////
            if (methodName.equals("flow")) {
            	// A flow without a first parameter cannot be classified and is not traced.
            	if (parmObject == null || parm_Class == null || parm_ClassName == null)
            		return null;
            		
                if (data.getInvocationParameterCount() > 0) {
        			// An EPI-type request lifts the thread's API type to at least the EPI base
        			// value, so later calls on this thread are named as EPI.
        			if (parm_ClassName.equals("com.ibm.ctg.client.EPIRequest")
        			||  parm_ClassName.equals("com.ibm.ctg.client.CicsCpRequest")) {
        				tls_uses_epi = true;
                        if (curr_Eci_Epi_Call_value < WilyConstants.kCTG_BASE_Epi_Caller) {
                            curr_Eci_Epi_Call_value = WilyConstants.kCTG_BASE_Epi_Caller;
                            set_Eci_Epi_Call_Type(new Long(curr_Eci_Epi_Call_value));       
                        }
                        eci_base_name = kFrontend_Aggregates_Metric_HLQ + "|BASE_ECI_EPI"; // default for components
        			}
        			else {
            			if (parm_ClassName.equals("com.ibm.ctg.client.ECIRequest"))
            				is_eci_request = true;
                        // Any other request drops a thread type at or above the EPI base back to
                        // the ECI base; only ECIRequest is marked for the ECI detail path.
                        if (curr_Eci_Epi_Call_value >= WilyConstants.kCTG_BASE_Epi_Caller) {
                            curr_Eci_Epi_Call_value = WilyConstants.kCTG_BASE_Eci_Caller;
                            set_Eci_Epi_Call_Type(new Long(curr_Eci_Epi_Call_value));
                        }
                        eci_base_name = kFrontend_Aggregates_Metric_HLQ + "|BASE_ECI_EPI"; // default for components
                        // A name from an EPI pattern is replaced with the base aggregate name when
                        // the request is not EPI.
                        if (stack_eci_ComponentName.endsWith("_EPI")) {
                             stack_eci_ComponentName = kFrontend_Aggregates_Metric_HLQ + "|BASE_ECI_EPI";                               
                        }
        			}
        		}
            }
            ///////////////////////////////////////////////////////
            
            switch ((int)curr_Eci_Epi_Call_value)   {    // map the thread's API type to its metric segment
            // Values 3, 4, 5 and 7 are EPI types and set tls_uses_epi; 0 and 3 share the
            // BASE_ECI_EPI segment.
            case 0: // base ECI API parm object
            	str_API_Type = "|BASE_ECI_EPI";
            	break;
            case 1:
            	str_API_Type = "|JCA_ECI";
            	break;
            case 2:
            	str_API_Type = "|CCF_ECI";
            	break;
            case 3: // generic EPI API parm object
            	str_API_Type = "|BASE_ECI_EPI";
                tls_uses_epi = true;
            	break;
            case 4:
            	str_API_Type = "|JCA_EPI";
                tls_uses_epi = true;
            	break;
            case 5:
            	str_API_Type = "|CCF_EPI";
                tls_uses_epi = true;
            	break;
            case 6:
            	str_API_Type = "|LOCAL_ECI";
            	break;
            case 7:
            	str_API_Type = "|LOCAL_EPI";
                tls_uses_epi = true;
            	break;
            default:
            	str_API_Type = "";
            	break;
            }   

            // The placeholder and everything after it are replaced. For example, "CTG
            // Client|CTG_Aggregates|XXX_XXX_CT" with "|JCA_ECI" becomes "CTG
            // Client|CTG_Aggregates|JCA_ECI". A placeholder at index 0 is left in place.
            int i = stack_eci_ComponentName.indexOf("|XXX_XXX_CT");  // replace the placeholder with the API type
            if (i > 0) {
            	StringBuffer strBuf = new StringBuffer(stack_eci_ComponentName.substring(0,i));
                strBuf.append(str_API_Type);
                stack_eci_ComponentName = strBuf.toString();             
            }       
		} // try
		catch (Exception x) {
            printDebugMessage("getComponentName exception2", x);
			return null;
		}
		
		try {
            // Only the three traced gateway kinds reach here. A probed method other than open,
            // close or flow falls through and keeps the name built above.
            if (obj_InstanceOf == instanceof_TcpJavaGateway || obj_InstanceOf == instanceof_SslJavaGateway || obj_InstanceOf == instanceof_LocalJavaGateway) {      
                if (methodName.equals("open")) {
                    return getCompName_Open(data, stack_eci_ComponentName);
            	}
                else if (methodName.equals("close")) {
                    return getCompName_Close(data, stack_eci_ComponentName);
            	}
                // ****************** data accumulation
                else if (methodName.equals("flow")) {                               
                    return getCompName_Flow(data, parmObject, parm_Class, parm_ClassName, stack_eci_ComponentName,
                            is_eci_request);
	            }	// method flow()            
            }
            else
                return null;
        } // end try
        catch (Exception x) {
            printDebugMessage("getComponentName exception3", x);
			return null;        	
        }
        
        eci_ComponentName = stack_eci_ComponentName;
	    return stack_eci_ComponentName;
	} // getComponentName()

	/**
	 * Marks the call as an open so finishTrace records open timing and counts, and records this
	 * thread as the one entitled to close.
	 */
	public String getCompName_Open(InvocationData data, String stack_eci_ComponentName)
	{
        request_is_an_open = true;
        data.setComponentName(stack_eci_ComponentName);
        parentThread = Thread.currentThread();
        eci_ComponentName = stack_eci_ComponentName;
        return stack_eci_ComponentName;
	}

	/**
	 * A close is traced only on the thread stored in parentThread; other threads set skip_tracing
	 * and return null.
	 */
	public String getCompName_Close(InvocationData data, String stack_eci_ComponentName)
	{
        Thread curr_Thread = Thread.currentThread();
        if (curr_Thread != parentThread) {
        	skip_tracing = true;
            return null;
        }           	
    	// Resets the thread's API type so the next request on this thread is classified from
    	// scratch.
    	set_Eci_Epi_Call_Type(new Long(WilyConstants.kCTG_RESET_Caller)); // clear thread local for ECI
    	data.setComponentName(stack_eci_ComponentName);
        eci_ComponentName = stack_eci_ComponentName;
        return stack_eci_ComponentName;
	}

	/**
	 * Builds the name for a flow call. The base ECI path names by gateway and program, the EPI
	 * START_TRAN path by gateway and transaction id, and other EPI calls by the aggregate API
	 * name. Reflection failures and missing fields end in the catch and return null.
	 */
	public String getCompName_Flow(InvocationData data, Object parmObject, Class parm_Class, String parm_ClassName,
			String stack_eci_ComponentName, boolean is_eci_request)
	{
		boolean override_TLS = false;	
    	try {
			// Not EPI: only ECIRequest objects are named here; other request classes are not
			// traced.
			if (!tls_uses_epi) {  // ********* this is a base level, non-EPI request
				if (!is_eci_request)
					return null;

                parentThread = Thread.currentThread();    // track client thread entry
				Field serverField = parm_Class.getDeclaredField("Server");
				if (serverField == null) {
					return null;
				}

				gatewayName = (String)serverField.get(parmObject);
			
				if (gatewayName == null)
                    return null; 
				int url_Index = gatewayName.indexOf(":");
                if (url_Index > 0 && gatewayName.charAt(url_Index + 1) == '/') {      // clean up server name
                	int url_End = gatewayName.length();
        			int port_Index = gatewayName.indexOf(":", url_Index + 1);
        			if (port_Index > 0 && port_Index < url_End)
        				url_End = port_Index;
        			if (url_End > 0)
        				gatewayName = gatewayName.substring(url_Index + 3, url_End);
        			else
    				    gatewayName = gatewayName.substring(url_Index + 3);
                }
	        							        			
				Field programField = parm_Class.getDeclaredField("Program");
				if (programField == null) {
					return null;
				}

				programName = (String)programField.get(parmObject);
				if (programName == null)
                    return null; 

                // The detail name is cut just before the gateway label, and "gateway|program" is
                // appended there, giving for example "...|myhost|PROG1".
                int i = stack_eci_ComponentName.indexOf("TCP JavaGateway");
                if (i <= 0)
                    i = stack_eci_ComponentName.indexOf("SSL JavaGateway");
                if (i <= 0)
                    i = stack_eci_ComponentName.indexOf("Local EXCI JavaGateway");
                // Without a label, only names under the details HLQ are kept, and they are cut at
                // the first 32 characters; any other name is dropped.
                if (i <= 0) {
                	if (!stack_eci_ComponentName.startsWith(kFrontend_Details_Metric_HLQ + "|")) {
                		printDebugMessage("getComponentName 3a TIMING WINDOW ALERT. Ignored componentName=" + stack_eci_ComponentName + "  new i=" + i);
            	        return null;       // timing window
                	}
                	i = 32;
                }
                int name_lng = gatewayName.length();
        		StringBuffer strBuf;
                if (i <= 0) {
                	printDebugMessage("getComponentName ANOMALY 6" +
            			    " componentName=" + stack_eci_ComponentName + "  i=" + i + "  name_lng=" + name_lng);
               		strBuf = new StringBuffer(stack_eci_ComponentName);
                }
                else
                	strBuf = new StringBuffer(stack_eci_ComponentName.substring(0,i));
				strBuf.append(gatewayName);
				strBuf.append("|");
				strBuf.append(programName);
				stack_eci_ComponentName = strBuf.toString();
				// Stored on the invocation data as well as returned, so the detail name is what
				// the agent reports.
				data.setComponentName(stack_eci_ComponentName);
                request_is_flow = true;
                needs_aggregate_counter = true;
                eci_ComponentName = stack_eci_ComponentName;
                return stack_eci_ComponentName;
			}

			// ********************* the request uses EPI APIs
            request_is_flow = true;
            needs_aggregate_counter = true;  // enable request side metrics

			// Requests other than EPIRequest on the EPI path are marked as service flows with
			// gateway "CTG_CP", but a null return means startTrace records nothing for them.
			if (!parm_ClassName.equals("com.ibm.ctg.client.EPIRequest")) {   // not an EPI request
                flow_type = 0;
                request_is_service_flow = true;
                gatewayName = "CTG_CP";
                return null;
			}

                   
            // Call_Type is read reflectively; a missing field throws and the catch returns null.
            Field callTypeField = parm_Class.getDeclaredField("Call_Type");
            if (callTypeField == null) {
           	    return null;
            }
                         
            Integer     callTypeValue = (Integer) callTypeField.get(parmObject); 
            if (callTypeValue == null) {
           	    return null;
            }
            flow_type = callTypeValue.intValue();                      
			Field serverField = parm_Class.getDeclaredField("Server");
			if (serverField == null)
				return null;		      

			gatewayName = (String)serverField.get(parmObject);
            // Any EPI call except START_TRAN is a service flow named only by the aggregate HLQ and
            // API type, for example "CTG Client|CTG_Aggregates|JCA_EPI".
            if (flow_type != EPI_FLOW_START_TRAN) {
                trace_START_details = false;
                request_is_service_flow = true;
				stack_eci_ComponentName = new StringBuilder(kFrontend_Aggregates_Metric_HLQ).append(str_API_Type).toString();        							
				// GET_EVENT and PURGE_TERMINAL calls are marked to skip and return null, so no
				// metric sees them.
				if (flow_type == EPI_FLOW_GET_EVENT || flow_type == EPI_FLOW_PURGE_TERMINAL) {
				    skip_tracing = true;                   // do not count these - skip call entirely
				    return null;
				}
				if (override_TLS)                      // restore TLS for the next invocation
                	set_Eci_Epi_Call_Type(new Long(curr_Eci_Epi_Call_value));
                eci_ComponentName = stack_eci_ComponentName;
                return stack_eci_ComponentName;
            }
            
            // get information for transaction
            parentThread = Thread.currentThread();    // track client thread entry   
            skip_tracing = true;                       // we only send start details - process logic in finishTrace()      	
            trace_START_details = true;         // we need formatParameterizedNames in finishTrace
            // For START_TRAN, skip_tracing stays true unless the CLEAR KEY branch below clears it,
            // and startTrace keeps it because trace_START_details is true.
            needs_aggregate_counter = true;

            Field startTranServerField = parm_Class.getDeclaredField("Server");
            if (startTranServerField == null)
                return null;      

            gatewayName = (String)startTranServerField.get(parmObject);
            
            Field transidField = parm_Class.getDeclaredField("Transid");
            if (transidField == null)
                return null;          
               
            tranId = (String)transidField.get(parmObject);
            // A thread EPI transaction id of "_" marks a CLEAR KEY request. "_" is written into
            // the request's Transid, and the call is counted under the aggregate base name without
            // detail.
            String tls_tranId = get_epi_TranId();
            
			if (tls_tranId != null && tls_tranId.equals("_") ) {  // this is a CLEAR_KEY request
				tranId = get_epi_TranId();
		        transidField.set(parmObject, "_");
		        skip_tracing = false;  // we processed transid - stop skipping
		        trace_START_details = false; // no transid data to process
		        is_CLEAR_Key = true;
                eci_base_name = new StringBuilder(kFrontend_Aggregates_Metric_HLQ).append(str_API_Type).toString();
                eci_ComponentName = eci_base_name;
                return eci_base_name;
            }
			else if (tranId == null) {
				// A START_TRAN without a Transid is filled in from the thread's EPI transaction
				// id, and the request object is changed to carry it; with neither, the call is not
				// traced.
				tranId = get_epi_TranId();    // recover TranId if user didn't pass it
				if (tranId == null)
		   	        return null;    
	        	transidField.set(parmObject, tranId);
            }
				                    
            // All three gateway labels missing means the name cannot be split, and the call is not
            // traced.
            int i = stack_eci_ComponentName.indexOf("TCP JavaGateway");
            if (i <= 0)
                i = stack_eci_ComponentName.indexOf("SSL JavaGateway");
            if (i <= 0)
                i = stack_eci_ComponentName.indexOf("Local EXCI JavaGateway");
            if (i <= 0)
            	return null;
            StringBuffer strBuf = new StringBuffer(stack_eci_ComponentName.substring(0,i));
			// Example: prefix "P|TCP JavaGateway..." cut to "P|" gives eci_base_name "P||JCA_EPI"
			// and detail name "P|myhost|TRN1".
			eci_base_name = new StringBuilder(strBuf.toString()).append(str_API_Type).toString();   // save non-detailed name of general metric
            strBuf.append(gatewayName);
            strBuf.append("|");
            strBuf.append(tranId);
            stack_eci_ComponentName = strBuf.toString();
            eci_ComponentName = stack_eci_ComponentName;
            return stack_eci_ComponentName;
    	} // try
		catch (Exception x) {
            printDebugMessage("getCompName_Flow exception", x);
			return null;
		}
	}


	/**
	 * Runs on entry to each probed call and is synchronized, because getCompName writes instance
	 * fields that other threads also use. Only calls that get a usable name have their start time
	 * stored and their state saved; the others never reach saveCallState, so finishTrace finds no
	 * state and does nothing.
	 */
	@Override
	public synchronized void ITracer_startTrace(int tracerIndex, InvocationData data)
	{
	    // Counted before any early return, so every entry is included.
	    EE_COUNT++;
	    // Overwrites the thread marker on every entry, before getCompName runs.
	    parentThread = Thread.currentThread();
	    // Cleared so that only this call's naming can decide to skip it.
	    skip_tracing = false;
		try {
			String stack_eci_ComponentName = getComponentName(data);
			// A null name or a skip request ends the call here, without saving state.
			if (skip_tracing || stack_eci_ComponentName == null) {
			    eci_ComponentName = null;
				skip_tracing = true;
				return;
			}
			
			// Names that still begin with the HLQ and a gateway label, or that still hold the
			// aggregate placeholder, were not fully formed and are dropped.
			if (stack_eci_ComponentName.startsWith(Eci_HLQ + "TCP JavaGateway")  // timing window entry
		      ||stack_eci_ComponentName.startsWith(Eci_HLQ + "SSL JavaGateway")
		 	  ||stack_eci_ComponentName.startsWith(Eci_HLQ + "Local EXCI JavaGateway"))  {   
		    	printDebugMessage("startTrace TIMING WINDOW ALERT-Z name=" + stack_eci_ComponentName
		    			+ "  InvocationObject=" + data.getInvocationObject());    
		    	eci_ComponentName = null;
				skip_tracing = true;
            	return;
		    } 
            else if (stack_eci_ComponentName.startsWith(kFrontend_Aggregates_Metric_HLQ+"|XXX_XXX_CT")) {
            	printDebugMessage("startTrace TIMING WINDOW ALERT-W name=" + stack_eci_ComponentName
		    			+ "  InvocationObject=" + data.getInvocationObject());    
            	eci_ComponentName = null;
				skip_tracing = true;
            	return;
		    } 
			
			// The name is set both for this tracer index and as the call's overall component name.
			data.setComponentNameAt(stack_eci_ComponentName, tracerIndex);
			data.setComponentName(stack_eci_ComponentName);

		} catch (Exception x) {
            printDebugMessage("startTrace exception1", x);
		    eci_ComponentName = null;
			skip_tracing = true;
            return;
		}
		
		// ******************  start counters (happens when stack_eci_ComponentName != null)
		startTrace_Issued = false;
		// finishTrace reads the elapsed wall-clock time from this start for every response-time
		// metric.
		data.storeWallClockStartTime();
		try {
			startTrace_Issued = true;
		} catch (Exception x) {
            printDebugMessage("startTrace exception2", x);
		    eci_ComponentName = null;
			skip_tracing = true;
            return;
		}
		// skip_tracing remains true only for START_TRAN calls, where trace_START_details is set;
		// every other call that reached here is recorded in finishTrace.
		if (!trace_START_details)
			skip_tracing = false;
		// Must run last, so the snapshot holds the final flag values for finishTrace.
		saveCallState(data);
	}
	

	/**
	 * Only clears the started flag. The state saved in the invocation data is left as it is, and
	 * no metric is written.
	 */
	@Override
    public void ITracer_abortTrace(int tracerIndex, InvocationData data)
    {
		if (startTrace_Issued) {  // do we have valid info?
            data.getComponentNameAt(tracerIndex);
            startTrace_Issued = false;
		}
    }

  
    /**
     * Runs on exit from each probed call. It first restores the state saved at entry, because
     * other threads may have overwritten the shared fields. It then finds errors and writes
     * request, aggregate, open and error metrics. Any failure while writing metrics is caught, and
     * the call's remaining metrics are dropped.
     */
    @Override
    public synchronized void ITracer_finishTrace(int tracerIndex, InvocationData data)
    {	
		// Lowered before the state check, so calls that startTrace did not save still balance
		// EE_COUNT.
		EE_COUNT--; // normal exit
		if (!restoreCallState(data))
			return;
        // The restored name, not a fresh lookup, is used for every metric below.
        String stack_eci_ComponentName = eci_ComponentName;
 		Object invokeObject = data.getInvocationObject();

 		if (skip_tracing || stack_eci_ComponentName == null)  
            return;
		// Repeats the entry checks, because the restored name could still carry a gateway label or
		// the placeholder.
		if (stack_eci_ComponentName.startsWith(Eci_HLQ + "TCP JavaGateway")  // timing window entry
		      ||stack_eci_ComponentName.startsWith(Eci_HLQ + "SSL JavaGateway")
		 	  ||stack_eci_ComponentName.startsWith(Eci_HLQ + "Local EXCI JavaGateway"))  {   
		    	printDebugMessage("finishTrace TIMING WINDOW ALERT-B name=" + stack_eci_ComponentName
		    			+ "  InvocationObject=" + invokeObject);     
		    return;
		} 
        else if (stack_eci_ComponentName.startsWith(kFrontend_Aggregates_Metric_HLQ+"|XXX_XXX_CT")) {
        	printDebugMessage("finishTrace TIMING WINDOW ALERT-C name=" + stack_eci_ComponentName
	    			+ "  InvocationObject=" + invokeObject);
		    return;
		} 
        ILongIntervalCounterDataAccumulator error_Accum = null;
        data.setComponentNameAt(stack_eci_ComponentName, tracerIndex);
		data.setComponentName(stack_eci_ComponentName);
        
		// ****** this is needed to determine componentName & request info to CICS
		if (stack_eci_ComponentName.endsWith("JCA_EPI") && curr_Eci_Epi_Call_value != WilyConstants.kCTG_JCA_Epi_Caller) {
			Long curr_Eci_Epi_API_Type = new Long(WilyConstants.kCTG_JCA_Epi_Caller);
			set_Eci_Epi_Call_Type(curr_Eci_Epi_API_Type);
			curr_Eci_Epi_Call_value = WilyConstants.kCTG_JCA_Epi_Caller;
            tls_uses_epi = true;
		}
    	else if (stack_eci_ComponentName.endsWith("CCF_EPI") && curr_Eci_Epi_Call_value != WilyConstants.kCTG_CCF_Epi_Caller) {
			Long curr_Eci_Epi_API_Type = new Long(WilyConstants.kCTG_CCF_Epi_Caller);
			set_Eci_Epi_Call_Type(curr_Eci_Epi_API_Type);
			curr_Eci_Epi_Call_value = WilyConstants.kCTG_CCF_Epi_Caller;
            tls_uses_epi = true;
    	} 

		if (trace_START_details) {                        // process start transaction details
			// When no transaction id was kept at entry, it is read from the request's Transid
			// field. A missing parameter, field or value aborts the call without metrics.
			if (tranId == null) {
			    try {
				    Object parmObject = data.getInvocationParameterAsObject(0);
				    if (parmObject == null) {
						ITracer_abortTrace(tracerIndex, data);   
				        return; 
				    }
				    final Class parm_Class = parmObject.getClass();
				    if (parm_Class == null)	{
						ITracer_abortTrace(tracerIndex, data);   
						return;	
				    }
				    Field transidField = parm_Class.getDeclaredField("Transid");
			        if (transidField == null) {   
						ITracer_abortTrace(tracerIndex, data);   
			        	return; 
			        }
			        tranId = (String)transidField.get(parmObject);
			        if (tranId == null) {
						ITracer_abortTrace(tracerIndex, data);   
			        	return;            	        	
			        }
			    } 
	            catch (Exception x) {
	                printDebugMessage("finishTrace EPI Transid lookup exception", x);
					return;
	            }
		    }	
		} 
		// ******************  accumulate data to CA service 
        
        // ******************  check for Errors // two possible forms
        error_detected = false;
        // The traced flow method returns an int code, which the agent gives back boxed; a null
        // result counts as 0.
        if (data.hasMethodResultAvailable()) {
        	Integer retCode = (Integer) data.getInvocationReturnValueAsObject();                       
            if (retCode != null)
                cics_RetCode =  retCode.intValue();
            else
            	cics_RetCode = 0;
            
            if (request_is_flow) {
            	retCode = (Integer) data.getInvocationReturnValueAsObject();                       
                if (retCode != null)
                    cics_RetCode =  retCode.intValue();
                else
                	cics_RetCode = 0;
				
                // Examples: -3 is an error for ECI and for EPI; 3 is an error only when EPI; 2 is
                // never an error; 5 on ECI is not.
                if (cics_RetCode < 0 || (cics_RetCode >= 3 && tls_uses_epi)) {
                    error_detected = true;
                	cics_ErrMessage = " ";

                	// The CICS return-code text is fetched by reflection. Any failure there
                	// returns before error counting and before any request metric.
                	try {
   	                    Object parmObject = data.getInvocationParameterAsObject(0);
   	                    if (parmObject == null)
   	                    	return;
		
                        Class[] paramTypes = new Class [0];               
                        Method getCicsRcMethod = parmObject.getClass().getMethod("getCicsRcString", paramTypes);
                        if (getCicsRcMethod == null) {
                       	    return;
                        }
                        
                        Object returnValue = getCicsRcMethod.invoke(parmObject,null);                        
                        if (returnValue != null)
                        	cics_ErrMessage = returnValue.toString();
                        else
                        	cics_ErrMessage = "CICS error return code " + cics_RetCode;
                        
                	} 
                	catch(Exception x) {
	                    printDebugMessage("finishTrace getCicsRc() failed", x);
	                	return;
                	}   
                    
                	// Example: "Program invoke error: -3  <text>  Program=PROG1  Gateway=myhost".
                	if (!tls_uses_epi)
                		err_detect_errMessage = "Program invoke error: " + cics_RetCode + "  " + cics_ErrMessage + "  Program=" + programName + "  Gateway=" + gatewayName;
                	else   {               		
                		if (trace_START_details)
                    		err_detect_errMessage = "Transaction invoke error: " + cics_RetCode + "  " + cics_ErrMessage + "  TranId=" + tranId + "  Gateway=" + gatewayName;   
                		else
                    		err_detect_errMessage = "Transaction invoke error: " + cics_RetCode + "  " + cics_ErrMessage + "  Gateway=" + gatewayName;                     			
                	}                	
					// The per-component error metric is written only when the error snapshot
					// feature accepts the message; the agent is also told of a boundary error.
					String errorMetricName = stack_eci_ComponentName + ":Errors Per Interval"; // first error counter type
					if (ErrorSnapshotFeatureFactory.flagErrorInManagedApplication(err_detect_errMessage))
                    {                     
                    	getAgent().IAgent_getComponentTracer().noteBoundaryError();  			        	
                        try {                	
                            ILongIntervalCounterDataAccumulator accum = getDataAccumulatorFactory().getLongIntervalCounterDataAccumulator(errorMetricName);
                            accum.ILongIntervalCounterDataAccumulator_addSingleIncident();
					    }
                		catch (Exception e) {
                            printDebugMessage("finishTrace exception2 Bad name", e);
                			return;
                		}
                    }
                }
            } // request_is_flow
        }
         
        // A thrown exception counts as an error even when the return code was clean. Its message,
        // possibly null, gets the same program, transaction or gateway context.
        if (data.hasInvocationThrownException()) {
			error_detected = true;                    
            err_detect_errMessage = data.getInvocationThrownException().getMessage();
            if (request_is_flow) {
                if (!tls_uses_epi)
                	err_detect_errMessage = err_detect_errMessage  + "  Program=" + programName + "  Gateway=" + gatewayName;
                	else if (trace_START_details)
                	err_detect_errMessage = err_detect_errMessage  + "  TranId=" + tranId + "  Gateway=" + gatewayName;   
                	else
                	err_detect_errMessage = err_detect_errMessage  + "  Gateway=" + gatewayName;                 			
            }

			
			String errorMetricName = stack_eci_ComponentName  + ":Errors Per Interval"; // second possible error counter type
			if (ErrorSnapshotFeatureFactory.flagErrorInManagedApplication(err_detect_errMessage))
            {
			    getAgent().IAgent_getComponentTracer().noteBoundaryError();
			        	
                try {
                    ILongIntervalCounterDataAccumulator accum = getDataAccumulatorFactory().getLongIntervalCounterDataAccumulator(errorMetricName);
                    accum.ILongIntervalCounterDataAccumulator_addSingleIncident();                    
                }
			    catch(Exception e) {
                    printDebugMessage("finishTrace exception3 Bad name", e);
                	return;
                }
            }
        } 
        
        // ************************* Export request side data
        try {            			
        	// Chooses one count metric: CLEAR KEY calls count on eci_base_name, request flows on
        	// the component name (plus ":Program Calls" unless the name is BASE_ECI_EPI), and
        	// service flows on the ":Aggregate Service Count" suffix.
        	if (needs_aggregate_counter) {	// count other supporting calls 			        		
        		String formattedMetricName;
        		if (!request_is_service_flow) {
        		    if (is_CLEAR_Key) 
        		    	formattedMetricName = eci_base_name + kDetail_Aggregate_CLEAR_KEY_Count_Suffix;
        		    else {
        		            if (!stack_eci_ComponentName.endsWith("BASE_ECI_EPI") && !request_is_service_flow) {
        	        		    formattedMetricName = stack_eci_ComponentName + kAggregate_Request_Program_Count_Suffix;       			               			           		    
    							IIntegerFluctuatingCounterDataAccumulator program_counter = getDataAccumulatorFactory().safeGetIntegerFluctuatingCounterDataAccumulator(formattedMetricName);
    							program_counter.IIntegerFluctuatingCounterDataAccumulator_increment();      	
        		            }
    					formattedMetricName = stack_eci_ComponentName + kDetail_Aggregate_Request_Count_Suffix;
        		    }
        		}
        	    else {
    					formattedMetricName = stack_eci_ComponentName + kDetail_Aggregate_Service_Count_Suffix;
        	    }
				IIntegerFluctuatingCounterDataAccumulator accum = getDataAccumulatorFactory().safeGetIntegerFluctuatingCounterDataAccumulator(formattedMetricName);
				accum.IIntegerFluctuatingCounterDataAccumulator_increment();
						        		
				// Every counted call adds one response in this interval, one elapsed-time sample
				// to the average, and sets its stall count to 0.
				ci_counter = null;			
				formattedMetricName = stack_eci_ComponentName + kResponses_per_Interval_Suffix;    
				ILongIntervalCounterDataAccumulator pi_counter = getDataAccumulatorFactory().safeGetLongIntervalCounterDataAccumulator(formattedMetricName);
				pi_counter.ILongIntervalCounterDataAccumulator_addSingleIncident();
							
				formattedMetricName = stack_eci_ComponentName + kRspTime_Suffix;    					
				IIntegerAverageDataAccumulator del_aggr = getDataAccumulatorFactory().safeGetIntegerAverageDataAccumulator(formattedMetricName);	
       			del_aggr.IIntegerAggregatingDataAccumulator_recordDataPoint(data.getWallClockElapsedTimeAsInt());				
							
				formattedMetricName = stack_eci_ComponentName + kStall_Count_Suffix;    					
				IIntegerFluctuatingCounterDataAccumulator stall_counter = getDataAccumulatorFactory().safeGetIntegerFluctuatingCounterDataAccumulator(formattedMetricName);				       				
				stall_counter.IIntegerCounterDataAccumulator_setValue(0);
							            		        										          		   
				// Calls of the base API also update the API-level aggregates. Errors per interval
				// gets either one incident or a 0 data point, so the interval always has a value.
				if (stack_eci_ComponentName.endsWith("BASE_ECI_EPI") || str_API_Type.equals("|BASE_ECI_EPI")) { // general counts for the base API
					formattedMetricName = kFrontend_Aggregates_Metric_HLQ + str_API_Type + kResponses_per_Interval_Suffix;    
					pi_counter = getDataAccumulatorFactory().safeGetLongIntervalCounterDataAccumulator(formattedMetricName);
					pi_counter.ILongIntervalCounterDataAccumulator_addSingleIncident();

					formattedMetricName = kFrontend_Aggregates_Metric_HLQ + str_API_Type + kRspTime_Suffix;
					del_aggr = getDataAccumulatorFactory().safeGetIntegerAverageDataAccumulator(formattedMetricName);
					del_aggr.IIntegerAggregatingDataAccumulator_recordDataPoint(data.getWallClockElapsedTimeAsInt());

					formattedMetricName = kFrontend_Aggregates_Metric_HLQ + str_API_Type + kDetail_Aggregate_Request_Count_Suffix;    
					accum = getDataAccumulatorFactory().safeGetIntegerFluctuatingCounterDataAccumulator(formattedMetricName);
					accum.IIntegerFluctuatingCounterDataAccumulator_increment();

					formattedMetricName = kFrontend_Aggregates_Metric_HLQ + str_API_Type + kErrors_per_Interval_Suffix;    
					error_Accum = getDataAccumulatorFactory().safeGetLongIntervalCounterDataAccumulator(formattedMetricName);
					if (error_detected) {
						error_Accum.ILongIntervalCounterDataAccumulator_addSingleIncident();
					}
					else {
						error_Accum.ILongAggregatingDataAccumulator_recordDataPoint(0);
					}

					// The concurrent invocations metric of the base API is set to 0 here and then
					// released.
					formattedMetricName = kFrontend_Aggregates_Metric_HLQ + str_API_Type + kConcurrent_Invokes_Suffix;    
					ci_counter = getDataAccumulatorFactory().safeGetIntegerFluctuatingCounterDataAccumulator(formattedMetricName);
					ci_counter.IIntegerCounterDataAccumulator_setValue(0);
					ci_counter = null;
				}				
				
				
			    // The API-level stall count is reset for every counted call, whatever its API
			    // type.
			    formattedMetricName = kFrontend_Aggregates_Metric_HLQ + str_API_Type + kStall_Count_Suffix;  					
			    stall_counter = getDataAccumulatorFactory().safeGetIntegerFluctuatingCounterDataAccumulator(formattedMetricName);
			    stall_counter.IIntegerCounterDataAccumulator_setValue(0);
        	}
	     
        	// *************************** Export picked up results 
			if (needs_aggregate_counter && !is_CLEAR_Key) {				// count other supporting calls  
				// A base name still holding the placeholder stops the method here, which also
				// skips the open and error aggregates below.
				if (eci_base_name.startsWith("CTG Client|CTG_Aggregates|XXX_XXX_CT")) {
					printDebugMessage("finishTrace TIMING WINDOW ALERT-D name=" + eci_base_name
	    			+ "  InvocationObject=" + invokeObject);
		            return;
				} 
				final String formattedMetricName;
        		if (!request_is_service_flow) {
				    formattedMetricName = kFrontend_Aggregates_Metric_HLQ + str_API_Type + kAggregate_Request_Program_Count_Suffix;       			               			           		    
        		}
        	    else {
    					formattedMetricName = kFrontend_Aggregates_Metric_HLQ + str_API_Type + kAggregate_Service_Count_Suffix;
        	    }
				final IIntegerFluctuatingCounterDataAccumulator accum = getDataAccumulatorFactory().safeGetIntegerFluctuatingCounterDataAccumulator(formattedMetricName);
				accum.IIntegerFluctuatingCounterDataAccumulator_increment();
			}
		
			// Open calls record their elapsed time and one more open under the call's component
			// name.
			if (request_is_an_open) {
				String formattedMetricName = stack_eci_ComponentName + kAggregate_Open_RspTime_Suffix;    					
    			IIntegerAverageDataAccumulator del_aggr = getDataAccumulatorFactory().safeGetIntegerAverageDataAccumulator(formattedMetricName);	
	       	    del_aggr.IIntegerAggregatingDataAccumulator_recordDataPoint(data.getWallClockElapsedTimeAsInt());
	       	    
        		formattedMetricName = stack_eci_ComponentName + kAggregate_Open_Count_Suffix;    
		    	IIntegerFluctuatingCounterDataAccumulator accum = getDataAccumulatorFactory().safeGetIntegerFluctuatingCounterDataAccumulator(formattedMetricName);  
				accum.IIntegerFluctuatingCounterDataAccumulator_increment();
        	}															
			
			// Each error adds one to the API's aggregate error count and the call's detail error
			// count. It also adds one to the JCA_ECI per-interval count when the caller is JCA
			// ECI, and to a per-gateway count such as "CTG
			// Client|CTG_Aggregates|BASE_ECI_EPI|myhost:Gateway Connection To CICS Error".
			if (error_detected) {
				String formattedMetricName = 
					kFrontend_Aggregates_Metric_HLQ + str_API_Type + kAggregate_Error_Count_Suffix;
				IIntegerFluctuatingCounterDataAccumulator accum = getDataAccumulatorFactory().safeGetIntegerFluctuatingCounterDataAccumulator(formattedMetricName);
				accum.IIntegerFluctuatingCounterDataAccumulator_increment();							

				if (curr_Eci_Epi_Call_value == WilyConstants.kCTG_JCA_Eci_Caller) {
					formattedMetricName = kFrontend_Aggregates_Metric_HLQ + "|JCA_ECI" + kErrors_per_Interval_Suffix;    
        			ILongIntervalCounterDataAccumulator error_accum = getDataAccumulatorFactory().safeGetLongIntervalCounterDataAccumulator(formattedMetricName);
					error_accum.ILongIntervalCounterDataAccumulator_addSingleIncident();
				}

				if (request_is_flow && !trace_START_details) {
					formattedMetricName = stack_eci_ComponentName	+ kDetail_Aggregate_Error_Count_Suffix;
					accum = getDataAccumulatorFactory().safeGetIntegerFluctuatingCounterDataAccumulator(formattedMetricName);
					accum.IIntegerFluctuatingCounterDataAccumulator_increment();	
				}

				if (request_is_flow && trace_START_details) {
					formattedMetricName = stack_eci_ComponentName	+ kDetail_Aggregate_Error_Count_Suffix;
					accum = getDataAccumulatorFactory().safeGetIntegerFluctuatingCounterDataAccumulator(formattedMetricName);
					accum.IIntegerFluctuatingCounterDataAccumulator_increment();	
				}
										 											
				if (gatewayName != null) {
					formattedMetricName = kFrontend_Aggregates_Metric_HLQ + str_API_Type + "|" + gatewayName + kAggregate_Error_Gateway_to_CICS;    
					accum = getDataAccumulatorFactory().safeGetIntegerFluctuatingCounterDataAccumulator(formattedMetricName);
					accum.IIntegerFluctuatingCounterDataAccumulator_increment();  // count gatewayName specific errors
				}				
            } 
		} catch (Exception x) {
            // The skip flag is set only on the shared field; the call's saved state is not
            // touched.
            printDebugMessage("finishTrace exception4", x);
            skip_tracing = true;            
			return;
		}
    	return;
    }
      
	// ********************************** Call-level data: one tracer serves every thread ****************
	private static final String kCallState_Key = "CTG_WilyJavaGatewayTracer_CallState";

	// keeps the state of this call in its invocation data, for finishTrace
	private void saveCallState(InvocationData data)
	{
		// Order is fixed: restoreCallState reads these 16 entries by position, with index 6 boxed
		// as Long and indices 7 to 15 boxed as Boolean. Adding a field means changing both methods
		// the same way.
		data.put(kCallState_Key, new Object[] { eci_ComponentName, eci_base_name, str_API_Type, gatewayName, programName,
				tranId, curr_Eci_Epi_Call_value, request_is_an_open, request_is_flow, request_is_service_flow,
				tls_uses_epi, trace_START_details, needs_aggregate_counter, is_CLEAR_Key, skip_tracing, startTrace_Issued });
	}

	// takes back the state that startTrace kept for this call; false when startTrace kept none
	private boolean restoreCallState(InvocationData data)
	{
		// Returns false when startTrace never saved state for this invocation, and finishTrace
		// then records nothing.
		Object[] state = (Object[]) data.get(kCallState_Key);
		if (state == null)
			return false;
		eci_ComponentName = (String) state[0];
		eci_base_name = (String) state[1];
		str_API_Type = (String) state[2];
		gatewayName = (String) state[3];
		programName = (String) state[4];
		tranId = (String) state[5];
		curr_Eci_Epi_Call_value = (Long) state[6];
		request_is_an_open = (Boolean) state[7];
		request_is_flow = (Boolean) state[8];
		request_is_service_flow = (Boolean) state[9];
		tls_uses_epi = (Boolean) state[10];
		trace_START_details = (Boolean) state[11];
		needs_aggregate_counter = (Boolean) state[12];
		is_CLEAR_Key = (Boolean) state[13];
		skip_tracing = (Boolean) state[14];
		startTrace_Issued = (Boolean) state[15];
		return true;
	}

	/**
	 * Returns the most recent error message built in finishTrace, or null if none was built yet.
	 */
	@Override
	public String toString()
	{
		return err_detect_errMessage;  
	}

	// ********************************** Thread-level data shared between tracer instances ****************
    private static ThreadLocal<Object> eci_Epi_CallType = 
		new ThreadLocal<Object>() {
		// Each thread starts at kCTG_RESET_Caller. The ThreadLocal is static, so every tracer
		// instance on the same thread sees and changes the same API type.
		@Override
		protected synchronized Object initialValue() {
			Long value = new Long(WilyConstants.kCTG_RESET_Caller);
			return value;
		}
	};
	       
	/**
	 * Reads the current thread's API type; getCompName and the flow path set it through the
	 * matching setter.
	 */
	public static Long get_Eci_Epi_Call_Type() {
		return (Long)eci_Epi_CallType.get();
	}
	 
	/**
	 * Stores an API type for the current thread only; getCompName_Close sets it back to the reset
	 * value.
	 */
	public static void set_Eci_Epi_Call_Type(Long call_type) {
		eci_Epi_CallType.set(call_type);
	}

	/**
	 * Each thread starts with no EPI transaction id. This class only reads the value, through
	 * get_epi_TranId, so it is filled in through the public setter.
	 */
	private static ThreadLocal<Object> epi_TranId = 
		new ThreadLocal<Object>() {
		@Override
		protected synchronized Object initialValue() {
			String transid = null;
			return transid;
		}
	};

	public static String get_epi_TranId() {
		return (String) epi_TranId.get();
	}

	public static void set_epi_TranId(String tranId) {
		epi_TranId.set(tranId);
	}
    /**
     * Static Hashtable keyed by metric name and shared by all instances; as a Hashtable it rejects
     * null keys and values.
     */
    static Hashtable<String, Object> concurrentDataAccumulatorTable = new Hashtable<String, Object>();
    
    static void putConcurrentInvokes_Metric(String metric_name, Object FluctuatingCounterAccumulator) {
    	concurrentDataAccumulatorTable.put(metric_name, FluctuatingCounterAccumulator);
    }
   
    static Object getConcurrentInvokes_Metric(String metric_name) {
    	Object fluctuatingCounterAccumulator = concurrentDataAccumulatorTable.get(metric_name);
    	return fluctuatingCounterAccumulator;
    }       

    /**
     * Debug output goes through the DebugController, prefixed with the simple class name.
     */
    private void printDebugMessage(final String message)
    {
        debugger.printDetail(CLASS_NAME + " : " + message);
    }

    /**
     * Appends the exception message, which may be "null", and prints the stack trace to standard
     * error.
     */
    private void printDebugMessage(final String message, final Exception e)
    {
        printDebugMessage(message + " : " + e.getMessage());
        e.printStackTrace();
    }
    /**
     * The transaction-trace hooks have empty bodies, so this tracer adds nothing to transaction
     * traces.
     */
    @Override
    public void doOnEndTrace(final int type, final IStackElement stackElement,
            final ITransactionElement transaction)
    {
    }

    @Override
    public void doOnStartTrace(final int type, final IStackElement stackElement,
            final ITransactionElement transaction)
    {
    }

    @Override
    protected void doOnAbortedTransactionEndTrace(final int type,
            final IStackElement stackElement)
    {

    }
}
