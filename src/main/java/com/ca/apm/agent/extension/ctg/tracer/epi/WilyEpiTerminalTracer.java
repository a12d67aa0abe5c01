/*
 * Measures EPI terminal calls for blame tracing. For each call it builds a metric component name
 * from the gateway call type, the gateway server name and a transaction id. When the call finishes
 * it records per-interval errors, aggregate request, open and error counts, and open response
 * times. getComponentName picks the name and sets flags that mark the call as a send, a connect or
 * a skipped screen clear. ITracer_startTrace starts the blame point with that name and saves the
 * names and flags in the invocation data, and ITracer_finishTrace restores them before it reads
 * the call's outcome. The call type is read from static state in WilyJavaGatewayTracer, and the
 * chosen transaction id is written back there.
 */
package com.ca.apm.agent.extension.ctg.tracer.epi;

import com.ca.apm.agent.extension.ctg.tracer.client.WilyJavaGatewayTracer;
import com.ca.apm.agent.extension.ctg.util.WilyConstants;
import com.ca.apm.agent.extension.zos.tools.DebugController;
import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.errors.ErrorSnapshotFeatureFactory;
import com.wily.introscope.agent.stat.IDataAccumulator;
import com.wily.introscope.agent.stat.IIntegerAverageDataAccumulator;
import com.wily.introscope.agent.stat.IIntegerFluctuatingCounterDataAccumulator;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.introscope.agent.trace.ProbeIdentification;
import com.wily.introscope.agent.trace.hc2.BlamePointTracer;
import com.wily.introscope.stat.blame.BlameStackSnapshot;
import com.wily.util.properties.AttributeListing;

import java.lang.reflect.Method;
import java.net.URLClassLoader;

public final class WilyEpiTerminalTracer extends BlamePointTracer

{
	/**
	 * Prefix put in front of every debug line.
	 */
	private static final String CLASS_NAME = WilyEpiTerminalTracer.class.getSimpleName();

	// End-to-end Topology variables
	private String gatewayName;
	/**
	 * Set from getTransID on a send. When that is null, it holds up to the first four characters
	 * of screen field 1. It is appended to the component name and to error messages.
	 */
	private String tranId;
	/**
	 * Text from getCicsRcString on the first call parameter, or a single space when that lookup
	 * fails.
	 */
	private String cics_ErrMessage;
	/**
	 * Last error message built in ITracer_finishTrace; toString returns it.
	 */
	private String err_detect_errMessage;
	/**
	 * Return value of a send; a null result counts as 0, and any non-zero value is an error.
	 */
	private int cics_RetCode;
	public String Eci_HLQ;

	// debug controls
	private final DebugController debugger;

	String obj_ClassName;
	Class obj_Class;
	/**
	 * The constructor sets one of the instanceof_ codes from an exact class-name match, or -1 when
	 * nothing matches; getComponentName sets instanceof_ECIRequest for ECI call types.
	 */
	int obj_InstanceOf;
	String parm_ClassName; // notused
	Class parm_Class; // notused
	int parm_InstanceOf; // notused
	String methodName;
	Class tcpgw_class;
	Class eciin_class;
	ClassLoader cloader;
	URLClassLoader uloader; // notused

	public String str_API_Type;
	public Long curr_Eci_Epi_API_TypeL;
	public String curr_Epi_TranId;
	public Thread parentThread;
	public Thread curr_Thread;

	/**
	 * Long copy of the call type, raised to at least kCTG_BASE_Epi_Caller; used as the switch key
	 * and again in finish for the base request count.
	 */
	long curr_Eci_Epi_Call_value;

	private String epi_ComponentName = null;
	/**
	 * Aggregates HLQ plus the API suffix, set only on a send.
	 */
	private String epi_base_name;

	// other
	public long is_open;

	// Definitions
	private boolean request_is_an_open = false; // turn on when high level
												// connect() occurs
	private boolean request_is_flow = false; // turn on when flow() occurs
	/**
	 * True only for a send that is not a screen clear; it gates request counts and adds TranId to
	 * error messages.
	 */
	private boolean trace_START_details = false; 
	private boolean error_detected;
	/**
	 * Set for a screen clear so that start and finish both do nothing for that call.
	 */
	private boolean skip_tracing = false; // default - start one 

	/**
	 * Codes stored in obj_InstanceOf.
	 */
	public static final int instanceof_ECIInteraction = 1;
	public static final int instanceof_TcpJavaGateway = 2;
	public static final int instanceof_SslJavaGateway = 3;
	public static final int instanceof_ECIRequest = 4;
	public static final int instanceof_EPIRequest = 5;
	public static final int instanceof_GatewayRequest = 6;
	public static final int instanceof_EPIGateway = 7;

	/**
	 * Metric names are built from an HLQ or component name, an optional '|'-prefixed API type,
	 * then one of the ':'-prefixed suffixes below.
	 */
	public static final String kFrontend_Aggregates_Metric_HLQ = "CTG Client|CTG_Aggregates";
	public static final String kFrontend_Details_Metric_HLQ = "CTG Client|Client_to_Server_Details";
	public static final String kAggregate_Request_Count_Suffix = ":Aggregate Request Count" ;
	public static final String kAggregate_Open_Count_Suffix = ":Aggregate Opens" ;
	public static final String kAggregate_Open_RspTime_Suffix = ":open Response Time (ms)";
	public static final String kAggregate_Error_Count_Suffix = ":Aggregate Errors";
	public static final String kAggregate_Term_Error_Count_Suffix = ":Aggregate Terminal Errors";
	public String errorInterval_Agg_Stats;

	
	
	// Constructor
	public WilyEpiTerminalTracer(
			IAgent agent, 
			AttributeListing parameters,
			ProbeIdentification probe, 
			Object sampleTracedObject)
	{
		super(agent, parameters, probe, sampleTracedObject);
		
		debugger = new DebugController(agent);

		this.Eci_HLQ = kFrontend_Details_Metric_HLQ;  

		epi_ComponentName 		= null;
		epi_base_name 			= null;
		gatewayName 	 		= null;
		tranId 			 		= null;
		cics_RetCode 	 		= 0;
    	cics_ErrMessage  		= null;
    	err_detect_errMessage 	= null;
    	is_open 		 		= 0;
		request_is_an_open 		= false;
		request_is_flow 		= false;
		trace_START_details 	= false;
		skip_tracing 			= false; 

		errorInterval_Agg_Stats = null;

		// A null sample object makes getClass throw; the catch logs it and obj_InstanceOf keeps
		// its default 0.
		try 
		{
			parentThread  = Thread.currentThread();
			obj_Class = sampleTracedObject.getClass(); 
			obj_ClassName = obj_Class.getName();
			
			// Exact name comparison, so subclasses of these classes fall through to -1.
			if (obj_ClassName.equals("com.ibm.connector2.cics.ECIInteraction"))
			{
					obj_InstanceOf = instanceof_ECIInteraction;
			}
			else
			{
				if (obj_ClassName.equals("com.ibm.ctg.client.TcpJavaGateway"))
				{ 
					obj_InstanceOf = instanceof_TcpJavaGateway; 
				}
				else
				{ 
					if (obj_ClassName.equals("com.ibm.ctg.client.SslJavaGateway"))
					{
						obj_InstanceOf = instanceof_SslJavaGateway; 
					}
					else
					{	
						if (obj_ClassName.equals("com.ibm.ctg.client.ECIRequest"))
						{
	 						obj_InstanceOf = instanceof_ECIRequest;
	 					}
						else
						{
							if (obj_ClassName.equals("com.ibm.ctg.client.EPIRequest")) 
							{
		 						obj_InstanceOf = instanceof_EPIRequest;
		 					}
							else
							{
								obj_InstanceOf = -1;
							}
						}
					}
				}
			}
		}
		catch (Exception ex) 
		{
			printDebugMessage("WilyEpiTerminalTracer: zOS can't find the class: ", ex);
		}

	}

	@Override
	protected final IDataAccumulator createDataAccumulator(String formattedMetricName) 
	{
		// Every metric that the base class creates through this factory is a long average.
		return getDataAccumulatorFactory().safeGetLongAverageDataAccumulator(formattedMetricName);
	}

	@Override
	protected String getComponentName(InvocationData data) 
	{
		// When the data carries no original name, the parameterized probe name is used instead.
		epi_ComponentName = data.getOriginalComponentName();

		if (epi_ComponentName == null)
		{
			epi_ComponentName = formatParameterizedName(data);
		}

		Object invokeObject = data.getInvocationObject();

		// With no invocation object, the name is returned before any flag for this call is set.
		if (invokeObject == null)
		{
			return epi_ComponentName;
		}

		curr_Eci_Epi_API_TypeL = WilyJavaGatewayTracer.get_Eci_Epi_Call_Type();
		curr_Eci_Epi_Call_value = curr_Eci_Epi_API_TypeL.longValue();

		// Any type below the base EPI caller constant is raised to that constant and handled as
		// that caller.
		if (curr_Eci_Epi_Call_value < WilyConstants.kCTG_BASE_Epi_Caller)
		{
			// LOCAL_EPI, CCF_EPI, JCA_EPI, BASE_ECI_EPI only 
			curr_Eci_Epi_Call_value = WilyConstants.kCTG_BASE_Epi_Caller;  
		}

		// ECI types return null, which makes ITracer_startTrace skip the call. EPI types set the
		// API suffix and continue. Any other value leaves the suffix empty.
		switch ((int)curr_Eci_Epi_Call_value)
		{ 
		    case 0:  // don't trace ECI only - previously determined
				str_API_Type = "|BASE_ECI_EPI";
				obj_InstanceOf = instanceof_ECIRequest;  
				return null;

			case 1:  // don't trace ECI only - previously determined
			    str_API_Type = "|JCA_ECI";
			    obj_InstanceOf = instanceof_ECIRequest;  
			    return null;

			case 2: // don't trace ECI only - previously determined
			    str_API_Type = "|CCF_ECI";
			    obj_InstanceOf = instanceof_ECIRequest;  
			    return null;

			case 3:  //  trace EPI call from ECI only 
			    str_API_Type = "|BASE_ECI_EPI";
			    break;

			case 4:  //  trace EPI call from JCA only
			    str_API_Type = "|JCA_EPI";
			    break;

			case 5:  //  trace EPI call from CCF only
			    str_API_Type = "|CCF_EPI";
			    break;

			case 6:  // don't trace ECI only - previously determined 
			    str_API_Type = "|LOCAL_ECI";
			    obj_InstanceOf = instanceof_ECIRequest;  
			    return null;

			case 7:  //  trace EPI call from local client only
			    str_API_Type = "|LOCAL_EPI";
			    break;
			    
			default:
				str_API_Type = "";
				break;
		}

		// Replaces the placeholder and everything after it with the API type. For example,
		// "CTG|EPI|Terminal|XXX_XXX_CT" with "|JCA_EPI" becomes "CTG|EPI|Terminal|JCA_EPI". A
		// placeholder at index 0 is left as it is.
		int i = epi_ComponentName.indexOf("|XXX_XXX_CT");

        if (i > 0) 
        {
            
        	StringBuffer strBuf = new StringBuffer(epi_ComponentName.substring(0, i));
    		strBuf.append(str_API_Type);	
    		epi_ComponentName = strBuf.toString();	
        }

		try 
		{
			obj_Class       = invokeObject.getClass(); 
			obj_ClassName   = obj_Class.getName();
			// Reset on each call, so a clear seen on an earlier send does not carry over.
			skip_tracing    = false;

			// Only the probed method names "send" and "connect" change the flags.
			methodName = data.getProbeInformation().getProbeIdentification().getProbeMethodName(); 
			
			if (methodName.equals("send"))
			{
				request_is_an_open = false;
				trace_START_details = true;
				request_is_flow = true;
				epi_base_name = kFrontend_Aggregates_Metric_HLQ + str_API_Type;
	
				// Empty parameter list for the no-argument getters found by reflection; a missing
				// method or a failed invoke goes to the outer catch, which logs it and returns the
				// name built so far.
				Class[] paramTypes = {};  
				
				Method getServerNameMethod = invokeObject.getClass().getMethod("getServerName", paramTypes);
				Method getTransIdMethod = invokeObject.getClass().getMethod("getTransID", paramTypes);

				gatewayName = (String) getServerNameMethod.invoke(invokeObject, (Object[])null);
				tranId = (String) getTransIdMethod.invoke(invokeObject, (Object[])null);
				
				Method getScreenMethod = invokeObject.getClass().getMethod("getScreen", paramTypes);
				Object currentScreen = getScreenMethod.invoke(invokeObject, (Object[])null);

				Class screen_Class = currentScreen.getClass();

				Method getAidMethod = screen_Class.getMethod("getAID", paramTypes);
				Object curr_AID = getAidMethod.invoke(currentScreen, (Object[])null);
				Class aid_Class = curr_AID.getClass();
				Method getStringMethod = aid_Class.getMethod("toString", paramTypes);
				// The screen's AID is compared by its toString text.
				String s = (String) getStringMethod.invoke(curr_AID, (Object[])null);
				
				// if screen 'clear' occurred -> Do nothing. Skip this one ...
				if (s.startsWith("clear"))
				{
					// Returns the aggregate name with skip_tracing set, so no blame point is
					// started. It stores "_" as the shared transaction id.
					trace_START_details = false;
					skip_tracing = true;
					WilyJavaGatewayTracer.set_epi_TranId("_");
					return epi_base_name;
				}

				// no tranId: take up to the first four characters of screen field 1
				if (tranId == null)
				{
			
					Class[] fld_paramTypes = {int.class};			
					Method screenFieldMethod = screen_Class.getMethod("field", fld_paramTypes);
					// Field numbering starts at 1 here: the first screen field is read.
					Integer fld_num = new Integer(1); // 1st screen entry to check
					Object screen_field = screenFieldMethod.invoke(currentScreen, fld_num);
		
					if (screen_field != null)
					{
						s = null;
						Class screenfield_Class = screen_field.getClass();
						Method getFieldTextMethod = screenfield_Class.getMethod("getText", paramTypes);
		
						// A failure reading the text is logged and leaves s null, so tranId stays
						// null.
						try
						{
						    s  = (String) getFieldTextMethod.invoke(screen_field, (Object[]) null);
						} 
						catch (Exception encodeErr)
						{
							printDebugMessage("    ---WILY_WILY--- getComponentName()_EPITerminal  Terminal  START_TRAN flow() blew with unsupported encoding error: ",  encodeErr);
						}
	
						if (s != null)
						{	
							// For example, "PAYMENT" gives "PAYM" and "AB" stays "AB".
							tranId = s.substring(0, Math.min(s.length(), 4));
						}
					}
				}	
					
				// Everything from "Terminal" onward, API suffix included, is replaced by gateway
				// and transaction id. For example, "CTG|EPI|Terminal|JCA_EPI" with gateway GW1 and
				// tranId ABCD becomes "CTG|EPI|GW1|ABCD". A null tranId appends the text "null".
				i = epi_ComponentName.indexOf("Terminal");											

				StringBuffer strBuf = new StringBuffer(epi_ComponentName.substring(0, i)); 
				strBuf.append(gatewayName);
				strBuf.append("|");
				strBuf.append(tranId);

				epi_ComponentName = strBuf.toString();				
				data.setComponentName(epi_ComponentName);
				// Publishes the transaction id through WilyJavaGatewayTracer's static setter.
				WilyJavaGatewayTracer.set_epi_TranId(tranId);
				return epi_ComponentName;
			}
			else
			{
				if (methodName.equals("connect")) // no details for "open"
				{
					// A connect gets an open response time and open count in finish, but no
					// request count and no TranId in messages.
					request_is_an_open = true; 
					request_is_flow    = false;
					trace_START_details = false;
					data.setComponentName(epi_ComponentName);

					return epi_ComponentName;
				}
			}
		}
		catch (Exception ex) 
		{
			printDebugMessage("    ---WILY--- EPI getComponentName()_EPITerminal exception: ", ex);
		}

		// Methods other than send and connect return the name after the placeholder step.
		return epi_ComponentName;
		}

	
	@Override
	public synchronized void ITracer_startTrace(int tracerIndex, InvocationData data) 
    {
		try 
    	{
			epi_ComponentName = getComponentName(data);

			// Returning here also skips saveCallState, so ITracer_finishTrace finds no state and
			// returns without touching metrics.
			if (skip_tracing || epi_ComponentName == null) { return; }

			data.setComponentNameAt(epi_ComponentName, tracerIndex);
    	}
		catch (Exception ex) 
		{
			printDebugMessage("    ---WILY--- EPI getComponentName()_EPITerminal exception: ", ex);
		}
    	
    	// The start time is stored only for a connect; finish reads the elapsed time as the open
    	// response time.
    	if (request_is_an_open)
    	{
    		data.storeWallClockStartTime();
    	}
    	
		doStartBlamePointTrace(tracerIndex, data);
		// Saved after the blame point starts, so finish sees this call's names and flags even if
		// another call changed the fields in between.
		saveCallState(data);

    }

	@Override
	public synchronized void ITracer_finishTrace(int tracerIndex, InvocationData data) 
	{
		// The restore must come first because the fields may still hold values from another call.
		if (!restoreCallState(data)) { return; }
		String stack_epi_ComponentName = epi_ComponentName;

		if (skip_tracing || stack_epi_ComponentName == null) { return; }

		BlameStackSnapshot blamestacksnapshot = getComponentTracer().getSnapshot(stack_epi_ComponentName);

		// Cleared on each finish so an earlier call's error is not counted again.
		error_detected=false;

		// Check for error via invocationReturn value. // flow() only		
		if (data.hasMethodResultAvailable())
		{
			// request_is_flow is set only by a send, so only a send's return code is checked.
			if (request_is_flow)   
			{
				Integer retCode = (Integer) data.getInvocationReturnValueAsObject();				
				if (retCode != null)
				{
					cics_RetCode = retCode;
				}
				else
				{
					cics_RetCode = 0;
				}

				if (cics_RetCode != 0)
				{
				   error_detected = true;
				   // get the error description
				   cics_ErrMessage = " ";
				   try
				   {
					   // The error text comes from the first invocation parameter, read by
					   // reflection.
					   Object parmObject = data.getInvocationParameterAsObject(0);										
					   Class[] paramTypes = {};  		 
					   Method getCicsRcMethod = parmObject.getClass().getMethod("getCicsRcString", paramTypes);		 
					   Object returnValue = getCicsRcMethod.invoke(parmObject, (Object[]) null);					
					   cics_ErrMessage = returnValue.toString();
		   
				   } 
				   catch (Exception ex)
				   {
					   printDebugMessage("    ---WILY--- flow()_EPITerminal getCicsRc() failed: " , ex);
				   }
		
				   if (trace_START_details)
				   {
						// For example: "Transaction invoke error: -3  <rc text>  TranId=ABCD
						// Gateway=GW1".
						err_detect_errMessage = new StringBuilder().append("Transaction invoke error: ").append(cics_RetCode).append("  ").append(cics_ErrMessage)
								.append("  TranId=").append(tranId).append("  Gateway=").append(gatewayName).toString();
				   }
				   else
				   {				   
					    err_detect_errMessage = new StringBuilder().append("Transaction invoke error: ").append(cics_RetCode).append("  ").append(cics_ErrMessage)
						   .append("  Gateway=").append(gatewayName).toString();
				   }
				   
				   // For example, "CTG|EPI|GW1|ABCD:Errors Per Interval".
				   String errorMetricName = new StringBuilder().append(stack_epi_ComponentName).append(":Errors Per Interval").toString(); 
	
			       // The boundary error and the per-interval count are recorded only when the
			       // error snapshot feature accepts the message.
			       if (ErrorSnapshotFeatureFactory.flagErrorInManagedApplication(err_detect_errMessage))
			    	{ 
			        	// Increment Blame Total
			        	getAgent().IAgent_getComponentTracer().noteBoundaryError();
					    try 
						{

			        		getDataAccumulatorFactory().getLongIntervalCounterDataAccumulator(errorMetricName).ILongIntervalCounterDataAccumulator_addSingleIncident();
						} 
					    catch (Exception ex3)
					    {
							printDebugMessage("    ---WILY--- flow() exception Bad name: ", ex3);
						}
		     			
			    	}				    
				}
			}				
			
		}
				
		// Checked separately from the return code. The message starts with the exception's own
		// message and, for a send, has Gateway and, if details are on, TranId appended.
		if (data.hasInvocationThrownException() )
		{			
 		   error_detected = true;
		   err_detect_errMessage = data.getInvocationThrownException().getMessage();	
		   
		   if (request_is_flow )
		   {
			   if (trace_START_details)
			   {
			   		err_detect_errMessage = new StringBuilder().append(err_detect_errMessage).append("  TranId=").
			   				append(tranId).append("  Gateway=").append(gatewayName).toString();
			   }
			   else
			   {
			   		err_detect_errMessage = new StringBuilder().append(err_detect_errMessage).append("  Gateway=").append(gatewayName).toString();				   
			   }
		   }				         

		   String errorMetricName = new StringBuilder().append(stack_epi_ComponentName).append(":Errors Per Interval").toString();

	       if (ErrorSnapshotFeatureFactory.flagErrorInManagedApplication(err_detect_errMessage))
	    	{ 
	        	// Increment Blame Total
	        	getAgent().IAgent_getComponentTracer().noteBoundaryError();
			    try 
				{

	        		getDataAccumulatorFactory().getLongIntervalCounterDataAccumulator(errorMetricName).ILongIntervalCounterDataAccumulator_addSingleIncident();
					} 
			    catch (Exception ex3)
			    {
					printDebugMessage("    ---WILY--- EPI exception Bad name: ", ex3);
				}
     			
	    	}				    
		
		}

		String formattedMetricName;		
		IIntegerFluctuatingCounterDataAccumulator counter;
		IIntegerAverageDataAccumulator average;		
		

		// increment aggregate request count on request
		if (trace_START_details)
		{
			formattedMetricName = new StringBuilder().append(stack_epi_ComponentName).
					append(kAggregate_Request_Count_Suffix).toString();
			counter = getDataAccumulatorFactory().safeGetIntegerFluctuatingCounterDataAccumulator(formattedMetricName);
			counter.IIntegerFluctuatingCounterDataAccumulator_increment(blamestacksnapshot);
			
			// also increment the aggregate request count on the API base name
			if (curr_Eci_Epi_Call_value == WilyConstants.kCTG_BASE_Epi_Caller)  // BASE_ECI_EPI only
			{
				formattedMetricName = new StringBuilder().append(epi_base_name).
						append(kAggregate_Request_Count_Suffix).toString();
				counter = getDataAccumulatorFactory().safeGetIntegerFluctuatingCounterDataAccumulator(formattedMetricName);
				counter.IIntegerFluctuatingCounterDataAccumulator_increment(blamestacksnapshot);
			}
		}
			
		// if an open, record the open response time
		if (request_is_an_open)
		{
			formattedMetricName = new StringBuilder().append(stack_epi_ComponentName).
					append(kAggregate_Open_RspTime_Suffix).toString(); 
			average = getDataAccumulatorFactory().safeGetIntegerAverageDataAccumulator(formattedMetricName);
			// Elapsed wall-clock time since storeWallClockStartTime in ITracer_startTrace.
			average.IIntegerAggregatingDataAccumulator_recordDataPoint(data.getWallClockElapsedTimeAsInt(), blamestacksnapshot);

			// increment aggregate open count
			formattedMetricName = new StringBuilder().append(stack_epi_ComponentName).
					append(kAggregate_Open_Count_Suffix).toString(); 
			counter = getDataAccumulatorFactory().safeGetIntegerFluctuatingCounterDataAccumulator(formattedMetricName);
			counter.IIntegerFluctuatingCounterDataAccumulator_increment(blamestacksnapshot);
		}

		// Increment Aggregate Error count on Terminal
		if (error_detected)
		   {
				// For example, with "|JCA_EPI" this gives "CTG
				// Client|CTG_Aggregates|JCA_EPI:Aggregate Terminal Errors"; with an empty API type
				// the suffix follows the HLQ directly.
				formattedMetricName = new StringBuilder().append(kFrontend_Aggregates_Metric_HLQ).
						append(str_API_Type).append(kAggregate_Term_Error_Count_Suffix).toString();

			counter = getDataAccumulatorFactory().safeGetIntegerFluctuatingCounterDataAccumulator(formattedMetricName);
			counter.IIntegerFluctuatingCounterDataAccumulator_increment(blamestacksnapshot);

			// The per-component error count is kept only for a send whose details were traced.
			if (request_is_flow && trace_START_details)
			{
				// increment Aggregate error count (all)
				formattedMetricName = new StringBuilder().append(stack_epi_ComponentName).
						append(kAggregate_Error_Count_Suffix).toString();
				
				counter = getDataAccumulatorFactory().safeGetIntegerFluctuatingCounterDataAccumulator(formattedMetricName);
			    counter.IIntegerFluctuatingCounterDataAccumulator_increment(blamestacksnapshot);
			}
		}

		// Called last, after all metrics, to close the blame point opened by
		// doStartBlamePointTrace.
		super.ITracer_finishTrace(tracerIndex, data);
	}

	// one tracer serves every thread: the state of a call is kept in its invocation data from start to finish
	private static final String kCallState_Key = "CTG_WilyEpiTerminalTracer_CallState";

	private void saveCallState(InvocationData data)
	{
		// The array order must match the indices read in restoreCallState; the long and the
		// booleans are boxed.
		data.put(kCallState_Key, new Object[] { epi_ComponentName, epi_base_name, str_API_Type, gatewayName, tranId,
				curr_Eci_Epi_Call_value, request_is_an_open, request_is_flow, trace_START_details, skip_tracing });
	}

	// false when startTrace kept no state for this call
	private boolean restoreCallState(InvocationData data)
	{
		// A missing entry means ITracer_startTrace skipped this call.
		Object[] state = (Object[]) data.get(kCallState_Key);
		if (state == null) { return false; }
		epi_ComponentName = (String) state[0];
		epi_base_name = (String) state[1];
		str_API_Type = (String) state[2];
		gatewayName = (String) state[3];
		tranId = (String) state[4];
		// Unboxing back into the shared fields for use in the rest of finish.
		curr_Eci_Epi_Call_value = (Long) state[5];
		request_is_an_open = (Boolean) state[6];
		request_is_flow = (Boolean) state[7];
		trace_START_details = (Boolean) state[8];
		skip_tracing = (Boolean) state[9];
		return true;
	}

	private void printDebugMessage(String message) 
	{
		debugger.printDetail(new StringBuilder().append(CLASS_NAME).append(" : ").append(message).toString());
	}

	private void printDebugMessage(String message, Exception e) 
	{
		// Logs the message with the exception's message, then prints the stack trace.
		printDebugMessage(new StringBuilder().append(message).append(" : ").append(e.getMessage()).toString());
		e.printStackTrace();
	}

	@Override
	public String toString() 
	{
		// The last error message built in finish, or null before any error.
		return this.err_detect_errMessage;
 	}

}
