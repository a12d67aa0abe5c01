/* Stand-in for the Introscope agent (see README): a transaction's element; the extension only names the type. */
package com.wily.introscope.agent.trace.cas;

public interface ITransactionElement {
}
