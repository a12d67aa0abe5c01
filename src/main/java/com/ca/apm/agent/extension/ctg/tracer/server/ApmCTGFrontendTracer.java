/*
 * Traces the entry of a gateway request in the agent. When a trace starts, it uses reflection to
 * read an incoming correlation id from a "CorrelationId" container on the request's channel. It
 * can then detach a channel named "CorIdChannel" from the request, and it stores an outgoing
 * correlation id string in an injected field on the request. It also registers itself as the
 * parameter callback, so the request's public Server and Program fields become trace attributes.
 * Business transaction metrics are produced only when an agent property enables them.
 */
package com.ca.apm.agent.extension.ctg.tracer.server;

import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.trace.IInvocationDataParameterCallback;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.introscope.agent.trace.ProbeIdentification;
import com.wily.introscope.agent.trace.hc2.FrontendTracer;
import com.wily.introscope.agent.transactiontrace.CorrelationId;
import com.wily.introscope.agent.util.ReflectionUtils;
import com.wily.util.properties.AttributeListing;
import com.wily.util.properties.IndexedProperties;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;

public class ApmCTGFrontendTracer extends FrontendTracer implements
		IInvocationDataParameterCallback {
	/**
	 * Name of the request field whose bytes are decoded and logged, only when debug logging is on.
	 */
	public static final String K_COMMAREA_FIELD_KEY = "Commarea";
	/**
	 * IBM037 is an EBCDIC code page, used to turn the commarea bytes into readable text.
	 */
	public static final String IBM037 = "IBM037";

	/**
	 * Agent property that gates business transaction metrics; it is false when absent.
	 */
	public static final String INTROSCOPE_AGENT_CTG_FRONTEND_BIZ_ENABLED = "introscope.agent.ctg.first.frontend.biz.enabled";
	/**
	 * Field looked up on the request class and then on its superclasses; the outgoing correlation
	 * id is stored in it.
	 */
	private String injectedFieldName = "__Wily_txnContext";
	private boolean frontendBizEnabled;

	/**
	 * The property is read once here, so later changes to it have no effect on this tracer
	 * instance.
	 */
	public ApmCTGFrontendTracer(IAgent agent, AttributeListing attributeListing, ProbeIdentification probeIdentification, Object probeSpecifier) {
		super(agent, attributeListing, probeIdentification, probeSpecifier);
		initParameters();
	}

	/**
	 * Any failure in correlation handling is caught and logged, so the callback is still
	 * registered and the inherited start still runs.
	 */
	public void ITracer_startTrace(int x, InvocationData invocationData) {
		try {
			getAgent().IAgent_getModuleFeedback().info(
					"CTG ApmCTGFrontendTracer Class name for starttrace: "
							+ invocationData.getInvocationObject().getClass());
			extractCorIdFromChannel(invocationData);

		} catch (Exception e) {
			e.printStackTrace();
			getAgent().IAgent_getModuleFeedback().error(e);
		}
		invocationData.setParameterCallback(this);
		super.ITracer_startTrace(x, invocationData);
	}

	public void ITracer_finishTrace(int x, InvocationData inData) {
		super.ITracer_finishTrace(x, inData);
	}

	/**
	 * Metrics are produced only if both this tracer's property and the inherited resolution are
	 * true.
	 */
	protected boolean resolveGenerateBusinessTransactionMetricsProperty() {
		boolean result = false;
		if (frontendBizEnabled) {
			result = super.resolveGenerateBusinessTransactionMetricsProperty();
		}
		return result;
	}

	private void initParameters() {
		IndexedProperties  ip = getAgent().IAgent_getIndexedProperties();
		// Missing indexed properties count as disabled.
		frontendBizEnabled = ip != null && ip.getBooleanProperty(INTROSCOPE_AGENT_CTG_FRONTEND_BIZ_ENABLED, false);
	}

	private String extractCorIdFromChannel(InvocationData invocationData) {
		String corId = null;
		Object eciRequest = invocationData.getInvocationObject();
		if (eciRequest != null) {
			fetchAndSetCorId(eciRequest);
		}

		return corId;
	}

	/**
	 * Walks up the class chain by recursion and returns null if no class declares the field. A
	 * SecurityException stops the walk at that class and does not go on to its superclass.
	 */
	private Field getContextField(Class<?> clazz) {
		Field field = null;
		try {

			field = clazz.getDeclaredField(injectedFieldName);
		} catch (SecurityException e) {
			getAgent()
					.IAgent_getModuleFeedback()
					.debug("CTG ApmCTGFrontendTracer Couldn't access injected field "
							+ injectedFieldName, e);
		} catch (NoSuchFieldException e) {
			Class<?> superClass = clazz.getSuperclass();
			if (superClass != null) {
				field = getContextField(superClass);
			}
		}
		return field;
	}

	/**
	 * Reads the correlation id from the request's channel container and
	 * writes the outgoing correlation id into the injected context field of
	 * the request.
	 * 
	 * @param request the intercepted gateway request
	 */
	private void fetchAndSetCorId(Object request) {
		Object channelObj = null;
		String corId = null;
		try {
			Method getChannel = null;
			try {
				// getMethod finds only public methods, including inherited ones; if none exists,
				// the channel stays null and only a debug line is logged.
				getChannel = request.getClass().getMethod("getChannel");
			} catch (NoSuchMethodException e) {
				getAgent().IAgent_getModuleFeedback().debug(
						"CTG ApmCTGFrontendTracer.fetchAndSetCorId:" + e.getMessage());
			}

			if (getChannel != null) {
				getAgent().IAgent_getModuleFeedback().debug(
						"CTG ApmCTGFrontendTracer After getchannel method");
				channelObj = getChannel.invoke(request);
			}
			if (channelObj != null) {
				// A missing getContainer method throws straight to the outer catch. A failure
				// while invoking it only logs a warning and leaves the container null.
				Method getContainer = channelObj.getClass().getMethod(
						"getContainer", String.class);
				Object channelContainerObj = null;
				try {
					channelContainerObj = getContainer.invoke(channelObj,
							"CorrelationId");
				} catch (Exception e) {
					getAgent().IAgent_getModuleFeedback().warn(
							"CTG ApmCTGFrontendTracer CorrelationId Container Missing");
				}
				getAgent().IAgent_getModuleFeedback()
						.debug("CTG ApmCTGFrontendTracer After channelContainerObj method");
				if (channelContainerObj != null) {
					Method getData = channelContainerObj.getClass().getMethod(
							"getData");
					Object data = getData.invoke(channelContainerObj);
					if (data != null) {
						// Data that is not a byte[] throws ClassCastException to the outer catch,
						// so no field is set. The bytes are decoded with the platform default
						// charset.
						byte[] corIdBytes = (byte[]) data;
						corId = new String(corIdBytes);
					}
					if (corId != null) {
						getAgent().IAgent_getModuleFeedback()
								.debug("CTG ApmCTGFrontendTracer CorID derived is "
										+ corId);
						@SuppressWarnings("unused")
						CorrelationId corrIdObj = new CorrelationId(corId);
					} else {
						getAgent().IAgent_getModuleFeedback()
								.debug("CTG ApmCTGFrontendTracer CorID derived is NULL");
					}

					// The outgoing id is computed whether or not an incoming id was found.
					String outCorId = new CorrelationId()
							.getOutgoingCorrelationIdStrippedForHeader();

					Method getChannelName = channelObj.getClass().getMethod(
							"getName");
					String channelName = (String) getChannelName
							.invoke(channelObj);
					getAgent().IAgent_getModuleFeedback()
							.debug("CTG ApmCTGFrontendTracer channel name is "
									+ channelName);
					// Detach the correlation channel from the request
					if ("CorIdChannel".equalsIgnoreCase(channelName)) {
						try {
							Method setChannel = request.getClass().getMethod(
									"setChannel", channelObj.getClass());
							// Wrapping null in an array passes one null argument, instead of a
							// null argument array.
							setChannel.invoke(request, new Object[] { null });
						} catch (Exception e) {
							getAgent().IAgent_getModuleFeedback().error(
									"Error in setting channel to null", e);
						}
					}
					// Store the outgoing correlation id in the injected context field
						try {
							// A null result from the lookup makes setAccessible throw
							// NullPointerException; the catch below logs it.
							Field field = getContextField(request.getClass());
							field.setAccessible(true);
							field.set(request, outCorId);
							getAgent()
									.IAgent_getModuleFeedback()
									.debug("CTG ApmCTGFrontendTracer Out CorID set to Wily Context field "
											+ outCorId);
							// The commarea bytes are read and decoded only when debug logging is
							// on.
							if (getAgent().IAgent_getModuleFeedback()
									.isDebugEnabled()) {
								byte[] commareaField = (byte[]) ReflectionUtils
										.getFieldValueFromClass(request,
												request.getClass(),
												K_COMMAREA_FIELD_KEY, true);
								if (commareaField != null) {
									String commareaContent = new String(
											commareaField, IBM037);
									getAgent().IAgent_getModuleFeedback()
											.debug("CTG ApmCTGFrontendTracer commareaContent "
													+ commareaContent);
								}
							}
						} catch (Exception e) {
							getAgent().IAgent_getModuleFeedback().error(
									"Error in setting corr id in field", e);
						}
					// This debug line is logged even when storing the id in the field failed.
					getAgent().IAgent_getModuleFeedback()
							.debug("CTG ApmCTGFrontendTracer Out CorID set to "
									+ outCorId);
				} else {
					getAgent().IAgent_getModuleFeedback()
							.debug("CTG ApmCTGFrontendTracer channelContainerObj is null");
				}
			} else {
				getAgent().IAgent_getModuleFeedback().debug(
						"CTG ApmCTGFrontendTracer Channel is  null");
			}
		} catch (Exception e) {
			getAgent().IAgent_getModuleFeedback().error(
					"CTG ApmCTGFrontendTracer Error in channel", e);
		}
	}

	/**
	 * getField sees only public fields. The two fields are read in order inside one try, so if
	 * Server is missing, Program is never added.
	 */
	public void IInvocationDataParameterCallback_addParameters(InvocationData invocationData, Map map) {
		Field field;
		Object ecigwRequest = invocationData.getInvocationObject();
		if (ecigwRequest == null) {
			return;
		}
		try {
			field = ecigwRequest.getClass().getField("Server"); //$NON-NLS-1$
			if (field != null) {
				map.put("ATTR_CTG_CICS_SERVER",
						field.get(ecigwRequest));
			}

			field = ecigwRequest.getClass().getField("Program"); //$NON-NLS-1$
			if (field != null) {
				map.put("ATTR_CTG_CICS_PROGRAM",
						field.get(ecigwRequest));
			}
		} catch (NoSuchFieldException e) {
			getAgent().IAgent_getModuleFeedback()
					.error("CTG APMclnt: extractServerNameFromClientRequest - failed to extract server names from CommArea. Cause="
							+ e);
		} catch (IllegalAccessException e) {
			getAgent().IAgent_getModuleFeedback()
					.error("CTG APMclnt: extractServerNameFromClientRequest - failed to extract server names from CommArea. Cause="
							+ e);
		}
	}
}
