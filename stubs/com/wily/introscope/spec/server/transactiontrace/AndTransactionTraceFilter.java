/* Stand-in for the Introscope agent (see README): a filter passing what all its filters pass. */
package com.wily.introscope.spec.server.transactiontrace;

public class AndTransactionTraceFilter implements ITransactionTraceFilter {

    private final ITransactionTraceFilter[] fFilters;

    public AndTransactionTraceFilter(ITransactionTraceFilter[] filters) {
        fFilters = filters;
    }

    public ITransactionTraceFilter[] getContainedTransactionFilters() {
        return fFilters;
    }

    public boolean ITransactionTraceFilter_passesFilter(TransactionComponentData data) {
        for (ITransactionTraceFilter filter : fFilters) {
            if (!filter.ITransactionTraceFilter_passesFilter(data)) {
                return false;
            }
        }
        return true;
    }
}
