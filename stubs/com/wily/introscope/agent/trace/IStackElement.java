/* Stand-in for the Introscope agent (see README): a tracer's element on the stack; the extension only names the type. */
package com.wily.introscope.agent.trace;

public interface IStackElement {
}
