/*
 * Turns CICS Transaction Gateway request invocations into per-container channel metrics. A
 * ServerECIRequest invocation only records its filtered server address in a per-thread slot. A
 * later ISCECIRequest invocation on the same thread reads that slot, and getComponentName builds a
 * component name from server, program and channel through reflection. ITracer_startTrace sets that
 * name on the invocation and stores the names, channel object and skip flag in the invocation
 * data, because one tracer instance serves all threads and each call overwrites its fields.
 * ITracer_finishTrace restores that state, recomputes the names and feeds size and count
 * accumulators for each container of the channel.
 */
package com.ca.apm.agent.extension.ctg.tracer.server;

import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.stat.DataAccumulatorFactory;
import com.wily.introscope.agent.stat.IDataAccumulator;
import com.wily.introscope.agent.stat.IIntegerFluctuatingCounterDataAccumulator;
import com.wily.introscope.agent.stat.ILongFluctuatingCounterDataAccumulator;
import com.wily.introscope.agent.stat.ILongIntervalCounterDataAccumulator;
import com.wily.introscope.agent.trace.IStackElement;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.introscope.agent.trace.ProbeIdentification;
import com.wily.introscope.agent.trace.ReentrancyLevel;
import com.wily.introscope.agent.trace.cas.ITransactionElement;
import com.wily.introscope.agent.trace.hc2.ASingleInstanceTracerFactoryHC;
import com.wily.util.properties.AttributeListing;
import com.wily.wilyassert.Assertion;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.Iterator;

/**
 * One tracer instance handles every invocation of the probe. The three methods that read and write
 * the shared fields after construction are synchronized on it, so those fields are scratch space
 * valid only within one call, and per-invocation state travels in InvocationData.
 */
public final class ISCECIRequestTracer extends ASingleInstanceTracerFactoryHC
{
	// ------------------------------------------------------------------------------------------------------------------------------------
	// INSTANCE DATA
	// ------------------------------------------------------------------------------------------------------------------------------------
	DataAccumulatorFactory dataaccumulatorfactory;
	/**
	 * Channel object of the current invocation, set by getComponentName or restored from stored
	 * call state; finishTrace calls getContainers on it.
	 */
	Object channelObj;
	/**
	 * Runtime class of channelObj, used for the getName and getContainers lookups.
	 */
	Class channelObj_Class ;

	/**
	 * Set when the current invocation must produce no metrics: a ServerECIRequest, a missing
	 * invocation object, or a reflective step that yields null. startTrace clears it first, and
	 * finishTrace takes it from the stored call state.
	 */
	private boolean skip_this_class;
	/**
	 * Full component name, e.g. CTG Server|CTG_to_CICS_ECI_IPIC|EXAMPLE__2006|GetInventory|Channel
	 * CABC.
	 */
	private String eci_ComponentName;
	/**
	 * Server total node, e.g. CTG Server|CTG_Global_Statistics|Individual_Servers|EXAMPLE__2006.
	 */
	private String eci_GlobalsName;
	/**
	 * Server address after host__port filtering, e.g. EXAMPLE__2006.
	 */
	private String eci_GatewayName;

	// -----------------------------------------------------------
	// Metric name parts
	// -----------------------------------------------------------
	public static final String kBackend_IPIC_Metrics_HLQ = "CTG Server|CTG_to_CICS_ECI_IPIC";
	// -----------------------------------------------------------
	public static final String kAggregate_Container_Invokes_Suffix = ":Container Aggregate Invocations Count";
	/**
	 * Appended both under each container node and under the server total node, so one suffix names
	 * a per-container sum and a per-server sum.
	 */
	public static final String kAggregate_Container_Size_Suffix = ":Container Aggregate Bytes Sent/Received";
	/**
	 * Fed as an interval counter with the container's byte count.
	 */
	public static final String kDetail_Container_Size_Suffix = ":Container Current Bytes Sent/Received";
	/**
	 * Fed as an interval counter with one incident per invocation.
	 */
	public static final String kDetail_Invokes_Per_Interval_Suffix  = ":Container Invocations Per Interval";
	//-------------------------------------------------------------
	public static final String kAggregate_Error_Count_Suffix = ":Program Aggregate Errors";
	public static final String kAggregate_Reqs_per_Interval_Suffix  = ":Program Invocations Per Interval";
	public static final String kAggregate_RspTime_Suffix = ":Program Average Response Time(ms)";
	public static final String kAggregate_Prog_Count_Suffix = ":Aggregate Program Count";
	//-------------------------------------------------------------
	public static final String kError_Count_Suffix = ":Aggregate Errors";
	//-------------------------------------------------------------
	public static final String kBackend_Global_Server_Stats_HLQ = "CTG Server|CTG_Global_Statistics|Individual_Servers";
	// -----------------------------------------------------------
	// Names 
	// -----------------------------------------------------------
	public static final String  AGENT_DEFAULTS_NODE = "CTG Server|CTG_Global_Statistics|Agent_Defaults" ;
	// -----------------------------------------------------------
	// one tracer serves every thread: startTrace keeps the state of an invocation in its data for finishTrace
	private static final String kCallState_Key = "CTG_ISCECIRequestTracer_CallState";
	// -----------------------------------------------------------

	// setup fReentrancyLevel to "none" reentrant as part of initialization
	private final ReentrancyLevel fReentrancyLevel = calculateReentrancyLevel(ReentrancyLevel.kNone);

	/**
	 * Caches the agent's accumulator factory, from which finishTrace fetches every metric, and
	 * starts with no names and the skip flag off.
	 */
	public ISCECIRequestTracer( IAgent agent, AttributeListing parameters,   ProbeIdentification probe, Object sampleTracedObject)
	{
		super(agent, parameters, probe, sampleTracedObject);		
		dataaccumulatorfactory = agent.IAgent_getDataAccumulatorFactory();

		eci_ComponentName = null;
		eci_GlobalsName = null;
		eci_GatewayName = null;
		skip_this_class = false;
	}

	/**
	 * Always returns false: this tracer never declares itself shut off.
	 */
	public boolean ITracerFactory_isShutoff()
	{
		return false;
	}

	/**
	 * Returns the level computed once at field initialisation from ReentrancyLevel.kNone.
	 */
	public final ReentrancyLevel ITracerFactory_getReentrancyLevel()
	{
		return fReentrancyLevel;
	}

	/**
	 * Supplies a long-average accumulator for a formatted metric name from the cached agent
	 * factory.
	 */
	protected final IDataAccumulator createDataAccumulator(String formattedMetricName) 
	{
		return dataaccumulatorfactory.safeGetLongAverageDataAccumulator(formattedMetricName);
	}
	// -----------------------------------------------------------------------------------------------------------------------------------
	// getComponentName which assures only one thread is allowed entry into block at a time
	// -----------------------------------------------------------------------------------------------------------------------------------
	synchronized String getComponentName( final InvocationData data, final String default_eci_ComponentName)
	{
		// Every working value is a local stack_ copy, so no shared field changes until the whole
		// name is built; the fields are written only at the end, on success.
		String stack_eci_ComponentName ;
		String stack_eci_GlobalsName;
		String stack_eci_GatewayName;
		Object stack_channelObj;
		Class stack_channelObj_Class;
		String stack_programName;
		String stack_channelName;
		String gatewayName;
		String portnum_str;
		Object invokeObject;
		Method getprog_method;
		Method getchanObj_method;
		Method getchanName_method;

		// The default name only appears in log messages; every exit returns either null or the
		// rebuilt name.
		stack_eci_ComponentName = default_eci_ComponentName;
		stack_eci_GlobalsName = stack_eci_ComponentName;
		stack_eci_GatewayName = null;
		stack_channelObj = null;
		stack_channelObj_Class = null;
		stack_programName = null;
		stack_channelName = null;
		gatewayName = null;
		portnum_str = null;

		// The traced object must be a ServerECIRequest or an ISCECIRequest; anything else is
		// rejected below.
		invokeObject = data.getInvocationObject();
		if (invokeObject == null)
		{
			getModuleFeedback().info( " ---WILY--- getComponentName()_IPIC: ANOMALY ALERT0 InvocationObject=" + invokeObject + " eci_ComponentName=" + stack_eci_ComponentName);
			// Without the object there is nothing to name; the flag and the null return both stop
			// startTrace and finishTrace from recording.
			skip_this_class = true;
			return null;
		}

		// ---------------------------------------------------
		// compute name for Channel's NORM Metric
		// ---------------------------------------------------
		try
		{
			Class obj_Class = invokeObject.getClass();
			if (obj_Class == null)
			{
				skip_this_class = true;
				return null;
			}

			String obj_ClassName = obj_Class.getName();
			if (obj_ClassName == null)
			{
				skip_this_class = true;
				return null;
			}

			// -----------------------------------------------------
			// remember that we found ServerECIRequests and handled them
			// -----------------------------------------------------
			if ( obj_ClassName.equals("com.ibm.ctg.server.ServerECIRequest") )
			{
				// The Server field is looked up on the direct superclass, not on ServerECIRequest
				// itself. getDeclaredField throws NoSuchFieldException when it is absent, which
				// lands in the catch below.
				Field serverField = null;
				Class eci_SuperClass = obj_Class.getSuperclass();
				if ( eci_SuperClass != null )
					serverField = eci_SuperClass.getDeclaredField("Server");

				if (serverField != null)
				{
					// The value is cast to String. Any exception from the read or from the parsing
					// below leaves the thread slot unchanged and returns null.
					stack_eci_GatewayName = (String)serverField.get(invokeObject);
					gatewayName = stack_eci_GatewayName;
					// Same host__port filtering as in the thread-slot step further down. A value
					// with no colon, such as a bare host name, is kept as it is.
					int url_Index = gatewayName.indexOf(":");
					if ( (url_Index > 0) && (gatewayName.charAt(url_Index+1)=='/')  )
					{
						int url_End = gatewayName.length();
						// Searching from just past the scheme colon finds the port colon.
						int port_Index = gatewayName.indexOf(":",url_Index + 1);
						if ( (port_Index > 0) && (port_Index < url_End) )
							url_End = port_Index;
						if (url_End > 0)				
						{
							// The port is everything after the port colon up to the end of the
							// string.
							portnum_str = gatewayName.substring(port_Index+1, gatewayName.length());
							// url_Index+3 skips the colon and both slashes, leaving the host
							// between them and the port colon.
							gatewayName = gatewayName.substring(url_Index+3, url_End);
							gatewayName = gatewayName + "__" + portnum_str ;
						}
						else
							gatewayName = gatewayName.substring(url_Index+3);
					}
					stack_eci_GatewayName = gatewayName;
				}
				// Stores the address in the per-thread slot that a later ISCECIRequest on the same
				// thread reads. zOS_CONTAINERS is stored when the class has no superclass to read
				// from.
				if ( stack_eci_GatewayName != null )
					set_ipic_Server_Name(stack_eci_GatewayName);
				else
					set_ipic_Server_Name("zOS_CONTAINERS");
				// A ServerECIRequest gets no metrics of its own; it only feeds the server address.
				skip_this_class = true;
				return null;
			}

			// Any other class is rejected without setting skip_this_class; the null return alone
			// stops the callers.
			if ( ! obj_ClassName.equals("com.ibm.ctg.server.ISCECIRequest") )
			{
				getModuleFeedback().info( " ---WILY--- getComponentName()_IPIC: ANOMALY ALERT2 - WRONG InvocationObject=" + invokeObject + " eci_ComponentName=" + stack_eci_ComponentName);
				Assertion.wilyAssert("---WILY--- getComponentName()_IPIC: expected a ISCECIRequest object");
				return null;
			}

			// -----------------------------------------------------
			// get program name and channel object via reflection
			// -----------------------------------------------------
			Class invoke_Class = invokeObject.getClass();
			if (invoke_Class == null)
			{
				skip_this_class = true;
				return null;
			}

			// getDeclaredMethod finds only methods declared on the runtime class itself, not
			// inherited ones. It throws NoSuchMethodException instead of returning null, and the
			// catch turns that into a null return.
			getprog_method = invoke_Class.getDeclaredMethod("getProgram", null);
			if (getprog_method == null)
			{
				skip_this_class = true;
				return null;
			}

			// The program name becomes the level under the server in the component name.
			stack_programName = (String)getprog_method.invoke(invokeObject, null);
			if (stack_programName == null)
			{
				skip_this_class = true;
				return null;
			}

			// Only the method is looked up here; the channel is fetched in the next block, so a
			// failure there is logged as exception2.
			getchanObj_method = invoke_Class.getDeclaredMethod("getChannel",null);
			if (getchanObj_method == null)
			{
				skip_this_class = true;
				return null;
			}

		}
		catch (Exception ex)
		{
			getModuleFeedback().error( " ---WILY--- getComponentName()_IPIC: exception1: " + ex.getMessage() + " Thread=" + Thread.currentThread() );
			// The catch returns null without setting skip_this_class; callers stop on the null
			// alone.
			return null;
		}

		// ---------------------------------------------------
		// compute name for Channel's WITH Container Metric
		// ---------------------------------------------------
		try
		{
			// The channel object supplies both the channel name now and the container collection
			// in finishTrace.
			stack_channelObj = getchanObj_method.invoke(invokeObject, null);
			if (stack_channelObj == null)
			{
				skip_this_class = true;
				return null;
			}
			stack_channelObj_Class = stack_channelObj.getClass();
			if (stack_channelObj_Class == null)
			{
				skip_this_class = true;
				return null;
			}

		}
		catch (Exception ex)
		{
			getModuleFeedback().error( " ---WILY--- getComponentName()_IPIC: exception2: " + ex.getMessage() + " Thread=" + Thread.currentThread() );
			return null;
		}

			//   channel name via the channel object's getName()
		try
		{
			// getName is looked up on the channel's runtime class.
			getchanName_method = stack_channelObj_Class.getDeclaredMethod("getName",null);
			if (getchanName_method == null)
			{
				skip_this_class = true;
				return null;
			}

			// A null channel name is not rejected and becomes "Channel null" through string
			// concatenation.
			stack_channelName = (String)getchanName_method.invoke(stack_channelObj, null);
		}
		catch (Exception ex)
		{
			getModuleFeedback().error( " ---WILY--- getComponentName()_IPIC: exception3: " + ex.getMessage() + " Thread=" + Thread.currentThread() );
			return null;
		}

		// -----------------------------------------------------
		// ServerAddress + ProgramName + ChannelName 
		// If we get here, retrieve the "ServerAddress"
		//	 from the value previously stored in the thread-local server name
		// -----------------------------------------------------
		try
		{
			// Reads the address a ServerECIRequest stored on this thread. Without one, the server
			// level of the name cannot be filled, so no metrics are written.
			stack_eci_GatewayName = get_ipic_Server_Name();
			if (stack_eci_GatewayName == null)
			{
				skip_this_class = true;
				return null;
			}
			// ---------------------------------------------------------------------
			// Filter server address, to isolate out the HOSTNAME from the base URL
			// to which the ECIRequest connected. 
			// From a URL like: tcp://<hostname or IP address>:<port #>/ set to "<hostname or IP address>__<port #>"
			// ---------------------------------------------------------------------
			gatewayName = stack_eci_GatewayName;
			int url_Index = gatewayName.indexOf(":");
			if ( (url_Index > 0) && (gatewayName.charAt(url_Index+1)=='/')  )
			{
				int url_End = gatewayName.length();
				int port_Index = gatewayName.indexOf(":",url_Index + 1);
				if ( (port_Index > 0) && (port_Index < url_End) )
					url_End = port_Index;
				if (url_End > 0)				
				{
					portnum_str = gatewayName.substring(port_Index+1, gatewayName.length());
					gatewayName = gatewayName.substring(url_Index+3, url_End);
					gatewayName = gatewayName + "__" + portnum_str ;
				}
				else
					gatewayName = gatewayName.substring(url_Index+3);
			}
			stack_eci_GatewayName = gatewayName;
			// ---------------------------------------------------------------------
			stack_eci_ComponentName = kBackend_IPIC_Metrics_HLQ + "|" + stack_eci_GatewayName + "|" + stack_programName+ "|Channel " +  stack_channelName;
			// Overwrites the invocation's component name with the full channel name; startTrace
			// then also sets it at this tracer's index.
			data.setComponentName(stack_eci_ComponentName);
			// Server total node shared by every program and channel on the same server.
			stack_eci_GlobalsName = kBackend_Global_Server_Stats_HLQ + "|" + stack_eci_GatewayName ;
		}
		catch (Exception ex)
		{
			getModuleFeedback().error( " ---WILY--- getComponentName()_IPIC: exception4: " + ex.getMessage() + " Thread=" + Thread.currentThread() );
			return null;
		}

		// ---------------------------------------------------------------------
		// Mark these componentnames as "belonging to a valid trace"
		// so that "finishTrace" can make sure it restores only the
		//   the same names as those set locally within "startTrace"
		// ---------------------------------------------------------------------
		this.eci_ComponentName = stack_eci_ComponentName;
		// The shared fields are written only here. startTrace reads the globals name, gateway name
		// and channel back from them right after this call returns.
		this.eci_GlobalsName = stack_eci_GlobalsName;
		this.eci_GatewayName = stack_eci_GatewayName;
		this.channelObj = stack_channelObj;
		this.channelObj_Class = stack_channelObj_Class;

		return stack_eci_ComponentName;
	}

	// -----------------------------------------------------------------------------------------------------------------------------------
	// startTrace() sets the component name for this invocation, something like-
	//     "CTG Server|CTG_to_CICS_ECI_IPIC|<ServerName>|ProgramName|Channel <ChannelName>"
	// and keeps the names for the following "finishTrace" call, which stores the container data.
	// -----------------------------------------------------------------------------------------------------------------------------------
	public synchronized void ITracer_startTrace(final int tracerIndex, final InvocationData data)
	{
		String stack_eci_ComponentName;

		// Resets what the previous call from any thread left behind, since the instance is shared.
		stack_eci_ComponentName = null;
		skip_this_class = false;
		channelObj = null;
		channelObj_Class = null;
		eci_ComponentName = null;

		try
		{
			// Prefers the name already on the invocation, else the probe's parameterized name;
			// with neither, the invocation is left untraced.
			stack_eci_ComponentName = data.getOriginalComponentName();
			if (stack_eci_ComponentName == null)
				stack_eci_ComponentName = formatParameterizedName(data);
			if (stack_eci_ComponentName == null)
				return;

			String stack_eci_GlobalsName = stack_eci_ComponentName;
			// A name still ending in :execute is unresolved and is placed under the agent defaults
			// node until getComponentName supplies the real one.
			if ( stack_eci_ComponentName.endsWith(":execute") )
				stack_eci_ComponentName = AGENT_DEFAULTS_NODE;
			// Sets a provisional name at this tracer's index, so the invocation has a name even if
			// a later step returns early.
			data.setComponentNameAt(stack_eci_ComponentName, tracerIndex);
		}
		catch (Exception ex)
		{
			getModuleFeedback().error( " ---WILY--- startTrace()_IPIC: startTrace exception1: ", ex);
			return;
		}

		//------------------------------------------------------------
		// only proceed if we have a valid path from which to extract info
		//-------------------------------------------------------------
		String stack_eci_GlobalsName;
		String stack_eci_GatewayName;
		try
		{
			// Runs the reflective lookups, which set the shared fields and return the full name,
			// or null for a ServerECIRequest, a rejected object or a failed step.
			stack_eci_ComponentName = getComponentName(data,stack_eci_ComponentName);
			stack_eci_GlobalsName = this.eci_GlobalsName;
			stack_eci_GatewayName = this.eci_GatewayName;
		}
		catch (Exception ex)
		{
			getModuleFeedback().error( " ---WILY--- startTrace()_IPIC: startTrace exception2: ", ex);
			return;
		}

		// -------------------------------------------------
		// do here the fast checks
		// -------------------------------------------------
		if ( stack_eci_ComponentName == null )
			return;
		if ( stack_eci_GlobalsName == null )
			return;
		// Catches the ServerECIRequest case, which returns null with the flag set, and any lookup
		// that came back null.
		if ( this.skip_this_class )
			return;

		// -------------------------------------------------
		// store the new name for use by the
		//  (soon-to-follow) "finishTrace()" routine
		// -------------------------------------------------
		try
		{
			Object invokeObject = data.getInvocationObject();
			if (invokeObject == null)
			{
				Assertion.wilyAssert(" ---WILY--- Tracer_startTrace()_IPIC: unable to obtain InvocationObject");
				return;
			}

			if ( stack_eci_ComponentName.endsWith(":execute") )
				stack_eci_ComponentName = AGENT_DEFAULTS_NODE;
			// Replaces the provisional name with the full channel name at this tracer's index.
			data.setComponentNameAt(stack_eci_ComponentName, tracerIndex);
			// Records the wall-clock start time of this invocation in its data.
			data.storeWallClockStartTime();
		}
		catch (Exception ex)
		{
			getModuleFeedback().error( " ---WILY--- startTrace()_IPIC: startTrace exception3: ", ex);
			return;
		}

		this.eci_ComponentName = stack_eci_ComponentName;
		this.eci_GlobalsName = stack_eci_GlobalsName;
		this.eci_GatewayName = stack_eci_GatewayName;
		// Only a fully named invocation reaches this put, so finishTrace treats a missing entry as
		// untraced. skip_this_class is autoboxed and is false at this point.
		data.put(kCallState_Key, new Object[] { eci_ComponentName, eci_GlobalsName, eci_GatewayName, channelObj, channelObj_Class, skip_this_class });
	}
	
	// -----------------------------------------------------------------------------------------------------------------------------------
	// finishTrace() records the per-container metrics of the traced channel
	// -----------------------------------------------------------------------------------------------------------------------------------
	public synchronized void  ITracer_finishTrace(final int tracerIndex, final InvocationData data)
	{
		Object invokeObject;

		// take back the names, channel and skip flag that startTrace kept for this invocation
		Object[] callState = (Object[]) data.get(kCallState_Key);
		// No stored state means startTrace stopped early, so there is nothing to record.
		if ( callState == null )
			return;
		// Restores this invocation's state, overwriting whatever another thread's call left in the
		// shared fields; the order must match the array built in startTrace.
		eci_ComponentName = (String)callState[0];
		eci_GlobalsName = (String)callState[1];
		eci_GatewayName = (String)callState[2];
		channelObj = callState[3];
		channelObj_Class = (Class)callState[4];
		// The Boolean is unboxed; a wrong type at this index would throw ClassCastException
		// outside any catch.
		skip_this_class = (Boolean)callState[5];

		String stack_eci_ComponentName = eci_ComponentName;
		String stack_eci_GlobalsName;
		String stack_eci_GatewayName;
		Object stack_channelObj;
		Class stack_channelObj_Class;

		stack_eci_GlobalsName = this.eci_GlobalsName;
		stack_eci_GatewayName = this.eci_GatewayName;
		// The channel is captured from the stored state before getComponentName runs again, so the
		// containers read are those of the channel seen at start.
		stack_channelObj = this.channelObj;
		stack_channelObj_Class = this.channelObj_Class;

		if ( skip_this_class )
			return;
		if ( stack_eci_ComponentName == null )
			return;

		// -------------------------------------------------
		// get the (per-thread) object we'll need to compute the name
		// -------------------------------------------------
		invokeObject = null;
		Class obj_Class = null;
		String obj_ClassName = null;

		try
		{
			invokeObject = data.getInvocationObject();
			if (invokeObject == null)
			{
				Assertion.wilyAssert(" ---WILY--- finishTrace()_IPIC: unable to obtain InvocationObject");
				return;
			}
			obj_Class = invokeObject.getClass();
			if (obj_Class == null)
				return;

			obj_ClassName = obj_Class.getName();
			if (obj_ClassName == null)
				return;

			// A ServerECIRequest carries no channel, so it returns before any reflection.
			if ( obj_ClassName.equals("com.ibm.ctg.server.ServerECIRequest") )
				return;
		}
		catch (Exception ex)
		{
				// Any reflective failure ends the trace quietly after logging; no metric is
				// written.
				getModuleFeedback().error( " ---WILY--- finishTrace()_IPIC: exception1: ", ex);
			return;
		}

		Method getcontainerCollection_method = null;

		// -----------------------------------------------------------------------------------------------------------------------------------
		// execute name recovery step, to recompute from scratch the name -
		// and  provide these key variable values:
		//	stack_eci_GlobalsName
		//	stack_eci_GatewayName
		//	channelObj
		//	channelObj_Class
		// -----------------------------------------------------------------------------------------------------------------------------------
		try
		{
			// Recomputes the names from the invocation object and the per-thread server address,
			// rewriting the shared fields again; the stored name is passed only as the default.
			stack_eci_ComponentName = getComponentName(data,stack_eci_ComponentName);
			// Only the gateway name is taken from the recompute; the channel stays the one
			// restored from the stored state.
			stack_eci_GatewayName = this.eci_GatewayName;
		}
		catch (Exception ex)
		{
			getModuleFeedback().error( " ---WILY--- finishTrace()_IPIC: exception2: ", ex);
			return;
		}

		// -------------------------------------------------
		// do here the fast checks
		// -------------------------------------------------
		if ( stack_eci_ComponentName == null )
			return;
		if ( this.skip_this_class )
			return;

		// -------------------------------------------------
		// and, add some "General Server Stats" metrics
		// -------------------------------------------------
		try
		{
			// Falls back to the thread's stored address when the recompute left no gateway name.
			if (stack_eci_GatewayName == null)
				stack_eci_GatewayName = get_ipic_Server_Name();
			if (stack_eci_GatewayName == null)
				return;
			// Rebuilds the server total node, e.g. CTG
			// Server|CTG_Global_Statistics|Individual_Servers|EXAMPLE__2006.
			stack_eci_GlobalsName = kBackend_Global_Server_Stats_HLQ + "|" + stack_eci_GatewayName ;
		}
		catch (Exception ex)
		{
			getModuleFeedback().error( " ---WILY--- finishTrace()_IPIC: exception3: ", ex);
			return;
		}

		// when expose-able name is still MISSING something...
		if ( stack_eci_ComponentName.endsWith(":execute") )
		{
			// A name ending in :execute was never resolved, so no container metrics are written
			// under a provisional name.
			getModuleFeedback().error( " ---WILY--- finishTrace()_IPIC: ANOMALY alert. BAD NAME1. Bailing. stack_eci_ComponentName=" + stack_eci_ComponentName);
			return;
		}

		Collection containerCollection;
		try
		{
			if (stack_channelObj == null || stack_channelObj_Class == null)
				return;

			// getContainers must be declared on the channel's own class and return a Collection;
			// any other result type throws ClassCastException into the catch.
			getcontainerCollection_method  = stack_channelObj_Class.getDeclaredMethod("getContainers", null);
			if (getcontainerCollection_method == null)
				return;
			containerCollection =  (Collection)getcontainerCollection_method.invoke(stack_channelObj, null);
			if (containerCollection == null)
				return;

		}
		catch (Exception ex)
		{
			getModuleFeedback().error( " ---WILY--- ITracer_finishTrace()_IPIC: exception4: ", ex);
			return;
		}

		// iterate thru the containers
		// say, for example, that the channel was "CABC" and contained containers
		// "CABDETRA", "CABNAMEC, "CABTYPE", and "EGTCMNH".
		// also say that the component name was as follows:
		//   "CTG Server|CTG_to_CICS_ECI_IPIC|EXAMPLE__2006|GetInventory|Channel CABC"

		String formattedMetricName = null;
		ILongFluctuatingCounterDataAccumulator agg_accum  = null;
		IIntegerFluctuatingCounterDataAccumulator counter = null;

		try
		{
			Iterator containerIterator = containerCollection.iterator();
			if (containerIterator == null)
				return;

			// A null container or container name returns from the method, so later containers in
			// the same channel get no metrics for this invocation.
			while ( containerIterator.hasNext() )
			{
				Object container_Obj  = containerIterator.next();
				if (container_Obj == null)
					return;
				Class container_Class = container_Obj.getClass();
				if (container_Class  == null)
					return;

				Method getcontainerName_method = container_Class.getDeclaredMethod("getName",null);
				if (getcontainerName_method == null)
					return;

				String containerName = (String)getcontainerName_method.invoke(container_Obj, null);
				if (containerName == null)
					return;

				// The size comes from size() or from getContainerInfo().getLength(), whichever the
				// container class offers.
				Integer objectContainerSize = containerSizeFrom(container_Obj);

				// containerName is already known to be non-null; only a missing size skips a
				// container without ending the loop.
				if ( (containerName != null)   &&  ( objectContainerSize != null ) )
				{

					// first up is the PER INTERVAL PER CONTAINER metric giving container size
					formattedMetricName =
							stack_eci_ComponentName + "|Container " + containerName +
									kDetail_Container_Size_Suffix;
					// "CTG Server|CTG_to_CICS_ECI_IPIC|EXAMPLE__2006|GetInventory|Channel CABC|Container CABTYPE:Container Current Bytes Sent/Received"
					final int containerSize = objectContainerSize;
					// Example: for container CABTYPE holding 120 bytes, this interval counter
					// receives 120 as one batch of incidents.
					ILongIntervalCounterDataAccumulator pi_counter =
							dataaccumulatorfactory.safeGetLongIntervalCounterDataAccumulator(formattedMetricName);
					pi_counter.ILongIntervalCounterDataAccumulator_addBatchIncidents(containerSize);

					// next up is the SUM-OVER-PROGRAM metric for container size
					formattedMetricName =
							stack_eci_ComponentName + "|Container " + containerName  +
									kAggregate_Container_Size_Suffix;
					// "CTG Server|CTG_to_CICS_ECI_IPIC|EXAMPLE__2006|GetInventory|Channel CABC|Container CABTYPE:Container Aggregate Bytes Sent/Received"

					agg_accum =
							dataaccumulatorfactory.safeGetLongFluctuatingCounterDataAccumulator(formattedMetricName);
					// Running byte total for this container across invocations: two calls of 120
					// bytes each raise it by 240.
					agg_accum.ILongFluctuatingCounterDataAccumulator_add(containerSize);

					formattedMetricName =
							stack_eci_ComponentName + "|Container " +  containerName +
									kDetail_Invokes_Per_Interval_Suffix;
					// "CTG Server|CTG_to_CICS_ECI_IPIC|EXAMPLE__2006|GetInventory|Channel CABC|Container CABTYPE:Container Invocations Per Interval"
					pi_counter = dataaccumulatorfactory.safeGetLongIntervalCounterDataAccumulator(formattedMetricName);
					// Counts one invocation of the container in this interval, whatever its size.
					pi_counter.ILongIntervalCounterDataAccumulator_addSingleIncident();

					// next up is the SUM-OVER-PROGRAM metric for number of invokes of a container
					formattedMetricName =
							stack_eci_ComponentName + "|Container " +   containerName +
									kAggregate_Container_Invokes_Suffix;
					// "CTG Server|CTG_to_CICS_ECI_IPIC|EXAMPLE__2006|GetInventory|Channel CABC|Container CABTYPE:Container Aggregate Invocations Count"
					counter =dataaccumulatorfactory.safeGetIntegerFluctuatingCounterDataAccumulator(formattedMetricName);
					// Running invocation count for this container, incremented once per
					// finishTrace that reaches it.
					counter.IIntegerFluctuatingCounterDataAccumulator_increment();

					// last is SUMOVER-CONTAINERS data
					// "CTG Server|CTG_Global_Statistics|Individual_Servers|EXAMPLE__2006:Container Aggregate Bytes Sent/Received"
					formattedMetricName = stack_eci_GlobalsName + kAggregate_Container_Size_Suffix;
					// Server total under the globals node. Each container of each program on this
					// server adds its bytes here, so 120 from CABTYPE and 80 from CABNAMEC raise
					// it by 200.
					agg_accum = dataaccumulatorfactory.safeGetLongFluctuatingCounterDataAccumulator(formattedMetricName);
					agg_accum.ILongFluctuatingCounterDataAccumulator_add(containerSize);
				}
			}
		}
		catch (Exception ex)
		{
			getModuleFeedback().error( " ---WILY--- ITracer_finishTrace()_IPIC: exception4: ", ex);
			return;
		}

		formattedMetricName = null;
		agg_accum = null;
		counter = null;
	}

	/**
	 * Picks the size source by what the container's own class declares.
	 */
	private Integer containerSizeFrom(Object containerObject) throws Exception
	{
		return hasSizeMethod(containerObject) ? sizeFromSizeMethod(containerObject) : sizeFromInfoObject(containerObject);
	}

	/**
	 * Matches any declared method named size, whatever its parameters. Inherited methods are not
	 * seen by getDeclaredMethods.
	 */
	private boolean hasSizeMethod(Object containerObject)
	{
		Class containerClass = containerObject.getClass();
		for (Method method : containerClass.getDeclaredMethods())
		{
			if (method.getName().equals("size"))
				return true;
		}

		return false;
	}

	private Integer sizeFromSizeMethod(Object containerObject) throws Exception
	{
		Class containerClass = containerObject.getClass();
		// Calls the no-argument size(); a class whose only size method takes parameters throws
		// NoSuchMethodException here, which ends the container loop through the caller's catch.
		Method sizeMethod = containerClass.getDeclaredMethod("size");
		// The result must be an Integer, which finishTrace unboxes into an int.
		return (Integer)sizeMethod.invoke(containerObject);
	}

	private Integer sizeFromInfoObject(Object containerObject) throws Exception
	{
		Class containerClass = containerObject.getClass();
		// Fallback: the length held in the container's info object.
		Method infoMethod = containerClass.getDeclaredMethod("getContainerInfo");
		Object containerInfo = infoMethod.invoke(containerObject);
		// A null info object yields a null size, which skips only this container in the caller.
		if (containerInfo == null)
			return null;

		Class infoClass = containerInfo.getClass();
		Method lengthMethod = infoClass.getDeclaredMethod("getLength");
		if (lengthMethod == null)
			return null;

		// Turns off Java access checks for this Method object, so getLength can be invoked even if
		// it is not public.
		lengthMethod.setAccessible(true);

		return (Integer)lengthMethod.invoke(containerInfo);
	}

	/**
	 * One slot per thread, shared by all instances. A ServerECIRequest invocation writes the
	 * filtered server address, and later ISCECIRequest invocations on the same thread read it
	 * until it is overwritten.
	 */
	private static ThreadLocal<Object> ipic_Server_Name = new ThreadLocal<Object>() {
		// Each thread starts with no address, which makes getComponentName set skip_this_class
		// until a ServerECIRequest has run on that thread.
		protected synchronized Object initialValue() {
			return null;
		}
	};

	/**
	 * Reads the calling thread's server address; only set_ipic_Server_Name writes the slot, always
	 * with a String or null.
	 */
	public static String get_ipic_Server_Name( ) {
		return (String) ipic_Server_Name.get();
	}
	/**
	 * Writes the calling thread's server address; other threads keep their own values.
	 */
	public static void set_ipic_Server_Name( String serverName)
	{
		ipic_Server_Name.set(serverName);
	}

	/**
	 * The stack and transaction hooks of the base class are left empty; the metric work in this
	 * class happens in ITracer_startTrace and ITracer_finishTrace.
	 */
	public void doOnEndTrace(int tracerIndex, IStackElement stackElement, ITransactionElement transactionElement) {}
	public void doOnStartTrace(int tracerIndex, IStackElement stackElement, ITransactionElement transactionElement){}
	protected void doOnAbortedTransactionEndTrace(int tracerIndex, IStackElement stackElement){}
}
