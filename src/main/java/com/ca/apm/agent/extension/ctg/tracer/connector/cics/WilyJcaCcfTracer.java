/*
 * Classifies each traced CICS connector call by the class of the object it runs on, and publishes
 * the result for the gateway-level tracer. ITracer_startTrace matches the invocation object's
 * exact class name against the JCA ECI/EPI interaction and managed-connection classes and the CCF
 * ECI/EPI helpers. On a match it passes the matching WilyConstants caller code to
 * WilyJavaGatewayTracer.set_Eci_Epi_Call_Type. The remaining tracer callbacks do nothing, and the
 * factory never reports itself as shut off.
 */
package com.ca.apm.agent.extension.ctg.tracer.connector.cics;

import com.ca.apm.agent.extension.ctg.tracer.client.WilyJavaGatewayTracer;
import com.ca.apm.agent.extension.ctg.util.WilyConstants;
import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.stat.IDataAccumulator;
import com.wily.introscope.agent.trace.IStackElement;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.introscope.agent.trace.ProbeIdentification;
import com.wily.introscope.agent.trace.ReentrancyLevel;
import com.wily.introscope.agent.trace.cas.ITransactionElement;
import com.wily.introscope.agent.trace.hc2.ASingleInstanceTracerFactoryHC;
import com.wily.util.properties.AttributeListing;

public class WilyJcaCcfTracer extends ASingleInstanceTracerFactoryHC {
    /**
     * Computed once, at construction, from the base-class helper starting at kNone;
     * ITracerFactory_getReentrancyLevel hands back this same value.
     */
    private ReentrancyLevel fReentrancyLevel = calculateReentrancyLevel(ReentrancyLevel.kNone);
    
    /**
     * True only after the latest start matched an EPI class; the constructor and each start reset
     * it.
     */
    private boolean is_epi_app;
    
    public WilyJcaCcfTracer(IAgent agent, AttributeListing parameters, ProbeIdentification identification, Object traceStart)
    {
        super(agent, parameters, identification, traceStart);
        
        is_epi_app = false;
    }
    
    @Override
    protected final IDataAccumulator createDataAccumulator(String metricName) {
        // Every metric this factory creates averages long values.
        return getDataAccumulatorFactory().safeGetLongAverageDataAccumulator(metricName);
    }
        
    @Override
    public void ITracer_startTrace(int traceID, InvocationData invocationData) {
    	// Reset before any early return, so a null invocation object or an unmatched class leaves
    	// false instead of the previous call's value.
    	is_epi_app = false;
    	
    	// Holds the current shared value; when no class below matches, the setter is not called
    	// and that value stays as it was.
    	Long curr_Eci_Epi_CallType = WilyJavaGatewayTracer.get_Eci_Epi_Call_Type();
    	
        try{
            Object invokeObject = invocationData.getInvocationObject();
            // No invocation object, as in a static call, means nothing is recorded.
            if(invokeObject == null)
                return;
            Class obj_Class = invokeObject.getClass();
            String obj_ClassName = obj_Class.getName();

            // 根据调用对象的类名记录 ECI/EPI 调用类型
            if (obj_ClassName.equals("com.ibm.connector2.cics.ECIInteraction") || 
            	obj_ClassName.equals("com.ibm.connector2.cics.ECIManagedConnection"))
            {
            	curr_Eci_Epi_CallType = new Long(WilyConstants.kCTG_JCA_Eci_Caller);
            	WilyJavaGatewayTracer.set_Eci_Epi_Call_Type(curr_Eci_Epi_CallType);
            }
            else if (obj_ClassName.equals("com.ibm.connector.cics.ECIHelper"))
            {
            	curr_Eci_Epi_CallType = new Long(WilyConstants.kCTG_CCF_Eci_Caller);
            	WilyJavaGatewayTracer.set_Eci_Epi_Call_Type(curr_Eci_Epi_CallType);
            }
            else if (obj_ClassName.equals("com.ibm.connector2.cics.EPIInteraction") || 
            		 obj_ClassName.equals("com.ibm.connector2.cics.EPIManagedConnection"))
            {
            	curr_Eci_Epi_CallType = new Long(WilyConstants.kCTG_JCA_Epi_Caller);
            	WilyJavaGatewayTracer.set_Eci_Epi_Call_Type(curr_Eci_Epi_CallType);
            	is_epi_app = true;
            }
            else if (obj_ClassName.equals("com.ibm.connector.cics.EPIHelper"))
            {
            	curr_Eci_Epi_CallType = new Long(WilyConstants.kCTG_CCF_Epi_Caller);
            	WilyJavaGatewayTracer.set_Eci_Epi_Call_Type(curr_Eci_Epi_CallType);
            	is_epi_app = true;
            }
        }
         catch (Exception e)
         {
             // Any exception is logged through module feedback and swallowed, so the traced call
             // proceeds.
             getModuleFeedback().error("   --- WilyJcaCcfTracer ---: can't find the class: " + e.getMessage());
         }
    }

    @Override
    public void ITracer_finishTrace(int traceID, InvocationData invocationData)
    {
    }

	@Override
	public void doOnStartTrace(int traceID, IStackElement stackElement,
			ITransactionElement transactionElement) {		
	}

	@Override
	public void doOnEndTrace(int traceID, IStackElement stackElement,
			ITransactionElement transactionElement) {
	}

	@Override
	public ReentrancyLevel ITracerFactory_getReentrancyLevel() {
		return fReentrancyLevel;
	}

	@Override
	public boolean ITracerFactory_isShutoff() {
		return false;
	}

	@Override
	protected void doOnAbortedTransactionEndTrace(int traceID, IStackElement stackElement) {		
	}
}
