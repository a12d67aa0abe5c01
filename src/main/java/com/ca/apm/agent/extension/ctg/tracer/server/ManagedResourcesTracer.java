/*
 * Maintains one integer fluctuating-counter metric that tracks how much physical work is in flight
 * on a managed resource. Each finished probe call goes through ITracer_finishTrace, which creates
 * the counter lazily, stores it in the invocation's counter slot and hands off to
 * trace_ActiveCount. That method raises the value for physicalWorkStarted and lowers it for
 * physicalWorkEnded, never letting it drop below zero. trace_synchro_ActiveCount instead
 * overwrites the value with a count read reflectively from the instrumented object. The methods
 * that touch the count and counter fields are synchronized on the tracer, because those fields are
 * shared across calls.
 */
package com.ca.apm.agent.extension.ctg.tracer.server;

import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.stat.DataAccumulatorFactory;
import com.wily.introscope.agent.stat.IDataAccumulator;
import com.wily.introscope.agent.stat.IIntegerFluctuatingCounterDataAccumulator;
import com.wily.introscope.agent.trace.IStackElement;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.introscope.agent.trace.ProbeIdentification;
import com.wily.introscope.agent.trace.ReentrancyLevel;
import com.wily.introscope.agent.trace.cas.ITransactionElement;
import com.wily.introscope.agent.trace.hc2.ASingleInstanceTracerFactoryHC;
import com.wily.util.properties.AttributeListing;

import java.lang.reflect.Method;

/**
 * MISC Tracer
 *  Custom Tracer that keeps an active count of physical work on managed resources
 *
 */
public final class ManagedResourcesTracer extends ASingleInstanceTracerFactoryHC
{
	public ManagedResourcesTracer(IAgent agent, AttributeListing attributeListing, ProbeIdentification probeIdentification, Object suggestedInstrumentedObject)
	{
		super(agent, attributeListing, probeIdentification, suggestedInstrumentedObject);
		
		dataaccumulatorfactory = agent.IAgent_getDataAccumulatorFactory();

		my_agent = agent;
		idata_accum = null;
		formattedMetricName = null;
		current_active_count = 0;
    }
   
	   /**
	    * Takes the accumulator from the superclass's factory accessor, while the methods below use
	    * the dataaccumulatorfactory field set in the constructor.
	    */
	   protected final IDataAccumulator createDataAccumulator(String formattedComponentMetricName) {
		 return getDataAccumulatorFactory().safeGetIntegerFluctuatingCounterDataAccumulator(formattedComponentMetricName);
		}


	/**
	 * The start of a probed call does nothing; all counting happens at finish time.
	 */
	public void ITracer_startTrace(int tracerIndex, InvocationData invocationData)
	{

	}


	String formattedMetricName;
	int current_active_count, curr_TracerIndex;
	IAgent my_agent;	
	DataAccumulatorFactory dataaccumulatorfactory;
	IIntegerFluctuatingCounterDataAccumulator idata_accum;
	/**
	 * Counter used for the current update: the one in the invocation's slot, or idata_accum when
	 * that slot is empty.
	 */
	IIntegerFluctuatingCounterDataAccumulator shared_idata_accum;
	private ReentrancyLevel fReentrancyLevel = calculateReentrancyLevel(ReentrancyLevel.kNone);

/**
 * Probe method names that set the direction of the update; any other method name leaves the
 * counter untouched.
 */
public static final String kMethod_WorkStarted = "physicalWorkStarted";
public static final String kMethod_WorkEnded = "physicalWorkEnded";


	/**
	 * Reads the counter, applies one step and writes the value back; the read and write happen
	 * under the tracer lock, so concurrent calls through this method do not lose steps.
	 */
	public synchronized void trace_ActiveCount (int tracerIndex, InvocationData invocationData)
	{
		String method_Name;
		try
		{
			ProbeIdentification my_ProbeIdentification = invocationData.getProbeInformation().getProbeIdentification();

			method_Name = my_ProbeIdentification.getProbeMethodName();

			// A probe without a method name cannot be matched to start or end, so nothing is
			// counted.
			if (method_Name == null) { return; }

			// start by trying to pickup the counter from the Calling stack, if we can
			shared_idata_accum = invocationData.getCounterAt(tracerIndex);
			if(shared_idata_accum == null)
			{
				shared_idata_accum = idata_accum;
			}

			if(shared_idata_accum != null)
			{
				current_active_count = shared_idata_accum.IIntegerFluctuatingCounterDataAccumulator_getIntValue();

				if (method_Name.equals(kMethod_WorkStarted))
				{
					current_active_count++;
					// Guards against wrap-around: starting at Integer.MAX_VALUE the increment
					// yields a negative number, which is reset to 0.
					if(current_active_count < 0) { current_active_count = 0; }
					shared_idata_accum.IIntegerCounterDataAccumulator_setValue(current_active_count);
				}
				else if (method_Name.equals(kMethod_WorkEnded))
				{
					current_active_count--;
					// Clamps unmatched ends: with the counter at 0, an extra physicalWorkEnded
					// gives -1, which is stored as 0.
					if(current_active_count < 0) { current_active_count = 0; }
					// force back into the data counter
					shared_idata_accum.IIntegerCounterDataAccumulator_setValue(current_active_count);
				}
			}
		}
		catch (Exception e)
		{
			String error_text = "    ---WILY---  ManagedRes trace_ActiveCount exception: ";
			getModuleFeedback().error(error_text, e);
		}

	}


	/**
	 * Creates the counter on first use, then updates the active count for this invocation
	 */
	public synchronized void ITracer_finishTrace(int tracerIndex, InvocationData invocationData) 
	{
		try
		{
			formattedMetricName = invocationData.getOriginalComponentName();
			// Falls back to a name built from the probe's parameterized metric when the invocation
			// carries no component name.
			if (formattedMetricName == null) { formattedMetricName = formatParameterizedName(invocationData);}

			// The counter is created once per tracer instance; later calls reuse it under the name
			// the first call produced.
			if(idata_accum == null)
			{
				idata_accum = dataaccumulatorfactory.safeGetIntegerFluctuatingCounterDataAccumulator(formattedMetricName);
				// Starts at zero and is placed in the invocation's slot so that trace_ActiveCount
				// finds it through getCounterAt.
				idata_accum.IIntegerCounterDataAccumulator_setValue(0);
				invocationData.setCounterAt(idata_accum, tracerIndex);
			}
			trace_ActiveCount(tracerIndex, invocationData);
		}
		catch (Exception e)
		{
			String error_text = "    ---WILY---  ManagedRes finishTrace exception: ";
			getModuleFeedback().error(error_text, e);
		}

	}



	//  NOT USED
	public void doOnEndTrace(int tracerIndex, IStackElement stackElement, ITransactionElement transactionElement)
	{

	}

	//  NOT USED
	public void doOnStartTrace(int tracerIndex, IStackElement stackElement, ITransactionElement transactionElement)
	{
	}


	public ReentrancyLevel ITracerFactory_getReentrancyLevel()
	{
		return fReentrancyLevel;
	}
	
	protected void doOnAbortedTransactionEndTrace(int tracerIndex, IStackElement stackElement)
	{
	}

	/**
	 * Reports the tracer as never shut off.
	 */
	public boolean ITracerFactory_isShutoff()
	{
		return false;
	}



	/**
	 * Reads getActiveConnectionCount() reflectively from the invoked object and stores it in the counter
	 */
	public synchronized void trace_synchro_ActiveCount(InvocationData invocationData) 
	{
		Object my_target_object = invocationData.getInvocationObject();
		try
		{

			Class targetClass = my_target_object.getClass();
			if (targetClass == null) { return; }

			Class[] paramTypes = new Class[0]; 

			// getDeclaredMethod finds only a no-argument method declared on the runtime class
			// itself; an inherited one is not found and the call ends in the catch block.
			Method getActiveCountMethod = targetClass.getDeclaredMethod("getActiveConnectionCount", paramTypes);
			if(getActiveCountMethod == null)
			{
				getModuleFeedback().info("    ---WILY--- ManagedRes finishTrace  SNAFU - NO getActiveCountMethod !");
				return;
			}

			Object ret_value = null;
			synchronized (my_target_object)
			{
				ret_value = getActiveCountMethod.invoke(my_target_object, null);
			}

			if(ret_value == null)
			{
				getModuleFeedback().info("    ---WILY--- ManagedRes finishTrace  SNAFU - NO result object !");
				return;
			}

			// Unboxes the result; a non-Integer return raises ClassCastException, which the catch
			// block logs.
			int ret_value_int = (Integer) ret_value;

			// If no finish trace has created the counter yet, it is created under
			// formattedMetricName as last set by ITracer_finishTrace.
			if(idata_accum == null)
			{
				idata_accum = dataaccumulatorfactory.safeGetIntegerFluctuatingCounterDataAccumulator(formattedMetricName);
			}
			idata_accum.IIntegerCounterDataAccumulator_setValue(ret_value_int);
		}
		catch (Exception e)
		{
			String error_text = "    ---WILY---  ManagedRes finishTrace exception: ";
			getModuleFeedback().error(error_text, e);
		}
	}
}
