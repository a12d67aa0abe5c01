/*
 * Traces backend calls made through a Java gateway flow, handing the per-thread work to
 * JavaGatewayFlowPerThreadTracer. The constructor initializes that helper with the agent. Each
 * trace start registers this tracer as the invocation's parameter callback, runs the base start,
 * then the helper's start. Each finish runs the helper's finish before the base finish. Parameter
 * requests are forwarded to the helper instance for the current thread.
 */
package com.ca.apm.agent.extension.ctg.tracer.eci;

import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.stat.IDataAccumulator;
import com.wily.introscope.agent.trace.IInvocationDataParameterCallback;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.introscope.agent.trace.ProbeIdentification;
import com.wily.introscope.agent.trace.hc2.BackendTracer;
import com.wily.util.properties.AttributeListing;

import java.util.Map;

public class JavaGatewayFlowTracer extends BackendTracer implements IInvocationDataParameterCallback {
		
	public JavaGatewayFlowTracer(IAgent agent, AttributeListing tracerParameters, ProbeIdentification probeIdentification, Object traceStart) {
		super(agent, tracerParameters, probeIdentification, traceStart);
		
		// Runs on every construction, so the helper is initialized before any trace reaches it.
		JavaGatewayFlowPerThreadTracer.initialize(agent);
	}	
			
	@Override
	protected String getComponentName(InvocationData invocationData) {
		return super.getComponentName(invocationData);
	}

	@Override
	public void IInvocationDataParameterCallback_addParameters(InvocationData invocationData, Map metricNamesToValues) {
		JavaGatewayFlowPerThreadTracer javaGatewayFlowPerThreadTracer = JavaGatewayFlowPerThreadTracer.getInstance();
		javaGatewayFlowPerThreadTracer.addParameters(invocationData, metricNamesToValues);
	}
	
	@Override
	public void ITracer_startTrace(int traceID, InvocationData invocationData)
	{
		// An existing callback is kept, not replaced; only an uninitialized invocation gets this
		// tracer.
		if(!invocationData.isParameterCallbackInitialized()) {  
			invocationData.setParameterCallback(this);  
		}  
		
		super.ITracer_startTrace(traceID, invocationData);
		
		// The helper starts after the base start has run.
		JavaGatewayFlowPerThreadTracer.startTraceThreadSpecific(getAgent(), traceID, invocationData);
	}
	
	// 在父类的 ITracer_finishTrace 之前处理
	@Override
	public void ITracer_finishTrace(int traceID, InvocationData invocationData)
	{	
		JavaGatewayFlowPerThreadTracer.finishTraceThreadSpecific(getComponentTracer(), traceID, invocationData);	
		super.ITracer_finishTrace(traceID, invocationData);   
	}
	
	@Override
	public boolean ITracerFactory_isShutoff() {
		// Always false, so this tracer never reports itself as shut off.
		return false;
	}
	
	@Override
	protected final IDataAccumulator createDataAccumulator(String metricName) {
		// Every metric this tracer creates is recorded as an integer average.
		return getDataAccumulatorFactory().safeGetIntegerAverageDataAccumulator(metricName);
	}	
}
