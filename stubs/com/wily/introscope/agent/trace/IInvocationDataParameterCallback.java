/* Stand-in for the Introscope agent (see README): adds the parameters of a traced call to its transaction trace. */
package com.wily.introscope.agent.trace;

import java.util.Map;

public interface IInvocationDataParameterCallback {
    void IInvocationDataParameterCallback_addParameters(InvocationData data, Map parameters);
}
