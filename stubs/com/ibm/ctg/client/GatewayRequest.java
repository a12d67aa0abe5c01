/* Stand-in for IBM CICS Transaction Gateway (see README): a request a Java gateway flows to the Gateway daemon. */
package com.ibm.ctg.client;

public abstract class GatewayRequest {
}
