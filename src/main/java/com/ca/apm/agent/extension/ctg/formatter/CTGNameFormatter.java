package com.ca.apm.agent.extension.ctg.formatter;

import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.trace.INameFormatter;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.util.StringUtils;

import java.lang.reflect.Field;

/**
 * Provides customizations for the "flow" blame points providing better visibility of the IBM
 * CICS Transaction Gateway resources.
 *
 * Replaces the {server} and {program} placeholders of a name template with the server name
 * and the program name taken from the ECI request.
 */
public class CTGNameFormatter implements INameFormatter {

	public static final String PROGRAM_FIELD = "Program";
	public static final String SERVER_FIELD = "Server";

	public static final String PROGRAM = "{program}";

	/*
	 * : and | are bad characters to have inside dynamic metric strings
	 */
	protected static final char[] kIllegalResourceChars = { ':', '|' };

	private final IAgent agent;

	private Class<? extends Object> classOfEciRequest = null;

	private static final String SERVER = "{server}";

	public CTGNameFormatter(final IAgent agent) {
		this.agent = agent;
	}

	protected IAgent getAgent() {
		return agent;
	}

	/**
	 * INameFormatter interface method to format the tracer display name.
	 *
	 * @param nameTemplate The name template pattern
	 * @param invocationData the invocation data to format with
	 * @return The formatted version of the pattern
	 */
	public String INameFormatter_format(String nameTemplate, InvocationData invocationData) {
		Object ecigwRequest = invocationData.getInvocationObject();

		if(nameTemplate == null || ecigwRequest == null) {
			return nameTemplate;
		}

		if (nameTemplate.indexOf(SERVER, 0) >= 0) {
			String name = extractServerNameFromClientRequest(ecigwRequest);
			if(name == null) {
				return nameTemplate;
			}
			name = StringUtils.replaceIllegalChars(name, kIllegalResourceChars, '_');
			nameTemplate = StringUtils.replace(nameTemplate, SERVER, name);
		}
		if (nameTemplate.indexOf(PROGRAM, 0) >= 0) {
			String name = extractProgramNameFromCommArea(ecigwRequest);
			if(name == null) {
				return nameTemplate;
			}
			name = StringUtils.replaceIllegalChars(name, kIllegalResourceChars, '_');
			nameTemplate = StringUtils.replace(nameTemplate, PROGRAM, name);
		}

		return nameTemplate;
	}

	/**
	 * Extracts the program name from a comm area.
	 *
	 * The 'Program' name of the CTG provides the name of the CICS program being called.
	 *
	 * @param ecigwRequest an object implementing an ECI request
	 * @return the extracted CICS program name
	 */
	private String extractProgramNameFromCommArea(final Object ecigwRequest) {
		if (classOfEciRequest == null) {
			classOfEciRequest = ecigwRequest.getClass();
		}

		String result = null;
		try {
			String program = (String) classOfEciRequest.getField(PROGRAM_FIELD).get(ecigwRequest);
			if(program == null) {
				getAgent().IAgent_getModuleFeedback().warn("CTG APMclnt: DID NOT find Program Name from \"Program\" field");
			}
			else {
				result = StringUtils.replaceCharAndTrim(program, ':', '-');
			}

		} catch (Exception e) {
			getAgent().IAgent_getModuleFeedback().error("CTG APMclnt: extractProgramNameFromCommArea() failed to extract Program Name " + e);
		}

		return result;
	}

	/**
	 * Extracts the server name from the client request.
	 *
	 * The 'Server' name represents the CTG server.
	 *
	 * @param ecigwRequest an object implementing an ECI request
	 * @return the extracted server name
	 */
	private String extractServerNameFromClientRequest(final Object ecigwRequest) {
		if (classOfEciRequest == null) {
			classOfEciRequest = ecigwRequest.getClass();
		}

		String serverName = null;

		try {
			Field serverField = classOfEciRequest.getField(SERVER_FIELD);

			if(serverField == null) {
				getAgent().IAgent_getModuleFeedback().warn("CTG APMclnt: extractServerNameFromClientRequest() - got Server Field equals to null");
				return null;
			}

			serverName= (String) serverField.get(ecigwRequest);
			if(serverName == null) {
				getAgent().IAgent_getModuleFeedback().warn("CTG APMclnt: extractServerNameFromClientRequest() - DID NOT find Server Name in \"Server\" field");
			} else {
				/*
				 * Replace the ":" with "-", and remove trailing and leading whitespace in the transaction's name
				 */
				serverName = StringUtils.replaceCharAndTrim(serverName, ':', '-');
			}
			getAgent().IAgent_getModuleFeedback().info("CTG APMclnt: extractServerNameFromCommArea() - Found Server=" + serverName);

		} catch (Exception e) {
			getAgent().IAgent_getModuleFeedback().error("CTG APMclnt: extractServerNameFromClientRequest - failed to extract server names from CommArea. Cause=" + e);
		}

		return serverName;
	}

}
