/* Stand-in for the Introscope agent (see README): a transaction trace session's filter. */
package com.wily.introscope.spec.server.transactiontrace;

public interface ITransactionTraceFilter {
    boolean ITransactionTraceFilter_passesFilter(TransactionComponentData data);
}
