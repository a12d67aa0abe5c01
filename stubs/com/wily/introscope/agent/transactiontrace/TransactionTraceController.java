/* Stand-in for the Introscope agent (see README): the transaction trace sessions the Enterprise Manager started.
   No Enterprise Manager runs beside the stand-in, so no session and no filter is ever active. */
package com.wily.introscope.agent.transactiontrace;

import com.wily.introscope.spec.server.transactiontrace.ITransactionTraceFilter;

public class TransactionTraceController {

    private final ITransactionTraceFilter[] fFilters = new ITransactionTraceFilter[0];

    public int getFilterCount() {
        return fFilters.length;
    }

    public ITransactionTraceFilter getFilterAt(int index) {
        return fFilters[index];
    }
}
