package com.ca.apm.agent.extension.ctg.tracer.eci;

import java.util.UUID;

/**
 * Generates the keys that correlate a CICS request when no agent hands out a correlation id.
 */
public class GUIDGenerator {

	private static final GUIDGenerator instance = new GUIDGenerator();

	private GUIDGenerator() {
	}

	public static GUIDGenerator getInstance() {
		return instance;
	}

	// a fresh key on each call: 32 hex characters, the size of the GUID buffer in the COMMAREA
	public String generateKey() {
		return UUID.randomUUID().toString().replace("-", "").toUpperCase();
	}
}
