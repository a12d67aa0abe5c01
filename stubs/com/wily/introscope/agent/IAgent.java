/* Stand-in for the Introscope agent (see README): what the agent offers its extensions. */
package com.wily.introscope.agent;

import com.wily.introscope.agent.blame.ComponentTracer;
import com.wily.introscope.agent.stat.DataAccumulatorFactory;
import com.wily.introscope.spec.server.transactiontrace.TransactionComponentData;
import com.wily.util.feedback.IModuleFeedbackChannel;
import com.wily.util.heartbeat.Heartbeat;
import com.wily.util.properties.IndexedProperties;
import com.wily.util.text.IStringLocalizer;

public interface IAgent {
    DataAccumulatorFactory IAgent_getDataAccumulatorFactory();

    IModuleFeedbackChannel IAgent_getModuleFeedback();

    IndexedProperties IAgent_getIndexedProperties();

    IStringLocalizer IAgent_getStringLocalizer();

    ComponentTracer IAgent_getComponentTracer();

    Heartbeat IAgent_getCommonHeartbeat();

    void IAgent_queueEvent(TransactionComponentData event);
}
