package com.ca.apm.agent.extension.ctg.util;

/**
 * Constant variables to hold some special characters used as part of metrics reporting.
 *
 */
public enum CTGMetric {

	METRIC_SEPARATOR(":"),
	METRIC_PIPE_SEPARATOR("|");

	private final String value;

	private CTGMetric(String str) {
		this.value = str;
	}

	public String getValue() {
		return value;
	}
}
