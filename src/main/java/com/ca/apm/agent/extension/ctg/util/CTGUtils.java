/*
 * Declares an empty public class; Java gives it an implicit public no-argument constructor.
 */
package com.ca.apm.agent.extension.ctg.util;

public class CTGUtils
{



}
