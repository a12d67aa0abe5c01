/*
 * Traces calls whose first argument is an ECIRequest. It times each call and reports it under a
 * component name made of a configurable prefix, the server name and the program name, which are
 * read from that request by reflection. ITracer_startTrace checks the argument, starts the
 * wall-clock timer, filters by program name and stores the server name, program name and
 * optionally a correlation id in the InvocationData. ITracer_finishTrace reads those keys back, so
 * its per-component work depends on startTrace having run on the same data. The correlation id is
 * a fixed byte slice of the request's COMMAREA, decoded as IBM037 and optionally normalised.
 * Results go to per-component accumulators and to a transaction-trace event, gated by properties
 * read in the constructor and by two overridable extender hooks.
 */
package com.ca.apm.agent.extension.ctg.tracer.client;

import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.blame.ComponentTracer;
import com.wily.introscope.agent.stat.IDataAccumulator;
import com.wily.introscope.agent.stat.IIntegerAggregatingDataAccumulator;
import com.wily.introscope.agent.stat.ILongIntervalCounterDataAccumulator;
import com.wily.introscope.agent.trace.ASingleMetricTracerFactory;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.introscope.agent.trace.ProbeIdentification;
import com.wily.introscope.spec.server.transactiontrace.TransactionComponentData;
import com.wily.introscope.stat.blame.BlameStackSnapshot;
import com.wily.util.StringUtils;
import com.wily.util.properties.AttributeListing;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * Its createDataAccumulator returns null, so metrics are recorded only through the named
 * get...DataAccumulator methods below, which look up an accumulator by metric name on each call.
 */
public class ApmCTGClientCommAreaTracer extends ASingleMetricTracerFactory
{
	/**
	 * Static, so one value is shared by every instance of this tracer. It is set from the first
	 * request passed to any extract method, and later Commarea, Program and Server lookups use
	 * this cached class instead of the argument's own class.
	 */
	private static Class<? extends Object> classOfEciRequest = null;		// cached class of the ECI request, used for reflection
	
	public final static String kCommareaFieldKey = "Commarea";
	public final static String kCommareaLength = "Commarea_Length";
	public final static String kProgramField = "Program";
	public final static String kServerField = "Server";
	public final static String kServProgName = "ServerName";
	public final static String kDefaultServProgName = "Default";
	public final static String kProgramName = "ProgramName";
	public final static String kUserCorrelationID = "CorUserCorrelationID";
	public final static String kCorId = "Cor";
	/**
	 * Charset name passed to the String constructor when the correlation id bytes are decoded.
	 * IBM037 is an EBCDIC code page.
	 */
	public final static String IBM037 = "IBM037";
	/**
	 * Values for progNameMatchCriteria. With NONE, startTrace skips program-name filtering. Any
	 * value other than 1 to 3 makes programNameMatches return false, so every call is dropped
	 * while progNameMatch is set.
	 */
	public final static int kCTG_MATCH_NONE = 0;
	public final static int kCTG_MATCH_FULLNAME = 1;
	public final static int kCTG_MATCH_START = 2;
	public final static int kCTG_MATCH_END = 3;
	/**
	 * Used when the HLQ property is absent. It becomes the first segment of every component name.
	 */
	public final static String kDefault_Client_OMAR_Metrics_HLQ = "CTG Client|Client_to_Server_Details";

	/**
	 * Prefix of every component name. finishTrace records the connect-failure counter directly
	 * under this prefix, with no server or program segment.
	 */
	public String Frontend_Client_Metrics_HLQ;
	public boolean PublishMetrics = true;
	public boolean PublishTranTrace = true;
	public boolean ScanCorrIdAtStartTrace = false;
	public boolean CorrId_Format = true;
	public boolean Debug_Tracer = false;
	public boolean CorrId_Parms_Flip = false;
	public boolean CorrId_Underscore_Strip = false;
	public boolean CorrId_SpecialChar_Strip = true;
	
	/**
	 * Offset and length of the correlation id slice in the COMMAREA. With the defaults the array
	 * must hold at least 147 + 100 = 247 bytes, or extraction returns null.
	 */
	public int corridOffset = 147;		// 0x93
	public int corridLength = 100;
	/**
	 * Response-time threshold compared with the elapsed time in finishTrace. A value of 0 turns
	 * off the threshold counter and lets every call produce a transaction trace.
	 */
	public int RSPThreshHoldValue = 0;
	public int progNameMatchCriteria = 0;
	public String progNameMatch = null;
	/**
	 * Overwritten by each startTrace call that gets past its argument checks and by every
	 * finishTrace call that is not stopped by the publish flags. It is returned by
	 * GetInvocationData.
	 */
	public InvocationData myInvokeData;
	
	
	/**
	 * Property keys, each read once in the constructor. After that, only the setters change the
	 * values.
	 */
	public static final String PROPERTY_PUBLISH_METRICS = "introscope.agent.ctg.trantracer.publish.metrics";
	public static final String PROPERTY_PUBLISH_TRANTRACE = "introscope.agent.ctg.trantracer.publish.trantrace";
	public static final String PROPERTY_CORRIDSCAN_OFFSET = "introscope.agent.ctg.trantracer.corridscan.offset";
	public static final String PROPERTY_CORRIDSCAN_LENGTH = "introscope.agent.ctg.trantracer.corridscan.length";
	public static final String PROPERTY_CORRID_FORMAT = "introscope.agent.ctg.trantracer.corrid.format.id";
	public static final String PROPERTY_CORRIDSCAN_STARTTRACE = "introscope.agent.ctg.trantracer.corridscan.starttrace";
	public static final String PROPERTY_RSPTHRESHHOLD_VALUE = "introscope.agent.ctg.trantracer.rspthreshhold.value";
	public static final String PROPERTY_PROGRAM_NAME = "introscope.agent.ctg.trantracer.program.name";
	public static final String PROPERTY_PROGRAM_MATCH_CRITERIA = "introscope.agent.ctg.trantracer.program.match.criteria";
	public static final String PROPERTY_METRIC_HLQ_NAME = "introscope.agent.ctg.trantracer.metric.HLQname";
	public static final String PROPERTY_DEBUG_ENABLE = "introscope.agent.ctg.trantracer.debug";
	public static final String PROPERTY_CORRID_PARMS_FLIP = "introscope.agent.ctg.trantracer.corrid.parmsflip";
	public static final String PROPERTY_CORRID_UNDERSCORE_STRIP = "introscope.agent.ctg.trantracer.corrid.underscorestrip";
	public static final String PROPERTY_CORRID_SPECIALCHAR_STRIP = "introscope.agent.ctg.trantracer.corrid.specialcharstrip";
 
	public ApmCTGClientCommAreaTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probe, Object sampleTracedObject)
	{
		super(agent, parameters, probe, sampleTracedObject);
		
		Frontend_Client_Metrics_HLQ = kDefault_Client_OMAR_Metrics_HLQ;
		myInvokeData = null;
	    // If both publish flags end up false, both trace methods return at their first check and
	    // nothing is timed or reported.
	    PublishMetrics = agent.IAgent_getIndexedProperties().getBooleanProperty(PROPERTY_PUBLISH_METRICS, true);
	    PublishTranTrace = agent.IAgent_getIndexedProperties().getBooleanProperty(PROPERTY_PUBLISH_TRANTRACE, true);
	    Debug_Tracer = agent.IAgent_getIndexedProperties().getBooleanProperty(PROPERTY_DEBUG_ENABLE, false);

	    corridOffset = agent.IAgent_getIndexedProperties().getIntProperty(PROPERTY_CORRIDSCAN_OFFSET, 147);			// default 0x93
	    corridLength = agent.IAgent_getIndexedProperties().getIntProperty(PROPERTY_CORRIDSCAN_LENGTH, 100);
	    CorrId_Format = agent.IAgent_getIndexedProperties().getBooleanProperty(PROPERTY_CORRID_FORMAT, true);
	    ScanCorrIdAtStartTrace = agent.IAgent_getIndexedProperties().getBooleanProperty(PROPERTY_CORRIDSCAN_STARTTRACE, false);
	    RSPThreshHoldValue = agent.IAgent_getIndexedProperties().getIntProperty(PROPERTY_RSPTHRESHHOLD_VALUE, 0);
	    // May be null when the property is unset. startTrace then skips program-name filtering
	    // whatever the criteria value is.
	    progNameMatch = agent.IAgent_getIndexedProperties().getProperty(PROPERTY_PROGRAM_NAME);
	    progNameMatchCriteria = agent.IAgent_getIndexedProperties().getIntProperty(PROPERTY_PROGRAM_MATCH_CRITERIA, kCTG_MATCH_NONE);
	    // This overwrites the default set above. The null check restores it when the property is
	    // missing.
	    Frontend_Client_Metrics_HLQ = agent.IAgent_getIndexedProperties().getProperty(PROPERTY_METRIC_HLQ_NAME);
	    if (Frontend_Client_Metrics_HLQ == null)
	    	Frontend_Client_Metrics_HLQ = kDefault_Client_OMAR_Metrics_HLQ;
	    
	    CorrId_Parms_Flip = agent.IAgent_getIndexedProperties().getBooleanProperty(PROPERTY_CORRID_PARMS_FLIP, false);
	    CorrId_Underscore_Strip = agent.IAgent_getIndexedProperties().getBooleanProperty(PROPERTY_CORRID_UNDERSCORE_STRIP, false);
	    CorrId_SpecialChar_Strip = agent.IAgent_getIndexedProperties().getBooleanProperty(PROPERTY_CORRID_SPECIALCHAR_STRIP, true);
	    
	    if (Debug_Tracer)
	    	getModuleFeedback().warn("CTG APMclnt: constructor completed startup");
	}

	public boolean getPublishMetricsEnable()
	{
		return PublishMetrics;
	}

	public boolean getPublishTranTraceEnable()
	{
		return PublishTranTrace;
	}

	public void setPublishMetricsEnable(boolean enable_it)
	{
		PublishMetrics = enable_it;
	}

	public void setPublishTranTraceEnable(boolean enable_it)
	{
		PublishTranTrace = enable_it;
	}

	public int getUserCorrIdOffset()
	{
		return corridOffset;
	}
	
	public int getUserCorrIdLength()
	{
		return corridLength;
	}

	public int getMatchProgramNameCriteria()
	{
		return progNameMatchCriteria;
	}

	public String getMatchProgramNameValue()
	{
		return progNameMatch;
	}
	
	public int getRSPTimeThreshhold()
	{
		return RSPThreshHoldValue;
	}
	
	public String getMetricHLQ()
	{
		return Frontend_Client_Metrics_HLQ;
	}

	public boolean getScanCorrIdAtStartTrace()
	{
		return ScanCorrIdAtStartTrace;
	}
	
	/**
	 * No range check is made. A negative offset makes arraycopy throw, and extractUserCorrId
	 * catches that and returns null. Callers only extract when corridLength is above zero.
	 */
	public void setUserCorrIdOffset(int offsetVal)
	{
		corridOffset = offsetVal;
	}
	
	public void setUserCorrIdLength(int lengthVal)
	{
		corridLength = lengthVal;
	}

	public void setMatchProgramNameCriteria(int match_criteria)
	{
		progNameMatchCriteria = match_criteria;
	}

	public void setMatchProgramNameValue(String ProgName)
	{
		progNameMatch = ProgName;
	}


	public void setRSPTimeThreshhold(int rspTimeThreshhold)
	{
		this.RSPThreshHoldValue = rspTimeThreshhold;
	}
	
	public void setMetricHLQ(String HLQvalue)
	{
		this.Frontend_Client_Metrics_HLQ = HLQvalue;
	}

	public void setScanCorrIdAtStartTrace(boolean scanvalue)
	{
		this.ScanCorrIdAtStartTrace = scanvalue;
	}

	/**
	 * These three read the values that ITracer_startTrace stored in the InvocationData under the
	 * same keys.
	 */
	public String getUserCorrId(InvocationData data)
	{
		return (String) data.get(kUserCorrelationID);
	}
	
	public String getProgramName(InvocationData data)
	{
		return (String) data.get(kProgramName);
	}
	
	public String getServerName(InvocationData data)
	{
		return (String) data.get(kServProgName);
	}
	
	public InvocationData GetInvocationData()
	{
		return this.myInvokeData;
	}
	
	/**
	 * Compares against the configured progNameMatch, not a parameter. With progNameMatch "PAY",
	 * "PAYROLL" matches under START, "XPAY" matches under END, and only "PAY" matches under
	 * FULLNAME. startsWith and endsWith need progNameMatch to be non-null, which startTrace checks
	 * before calling.
	 */
	public boolean programNameMatches(String rcvdProgName, int matchCriteria)
	{
		if (matchCriteria == kCTG_MATCH_FULLNAME)
		{
			if (rcvdProgName.equals(progNameMatch))
				return true;
		}
		else if (matchCriteria == kCTG_MATCH_START)
		{
			if (rcvdProgName.startsWith(progNameMatch))
				return true;
		}
		else if (matchCriteria == kCTG_MATCH_END)
		{
			if (rcvdProgName.endsWith(progNameMatch))
				return true;
		}
			
		return false;
	}
	
	/**
	 * Wraps the reflective read and the optional formatting. Any exception from either step
	 * becomes a null result, so the traced call continues unaffected.
	 */
	public String extractUserCorrId(InvocationData data, String programName, Object eciRequest)
	{
		String corrId = null;
		
		try
		{
			corrId = extractUserCORRIDFromCommArea(data, programName, eciRequest);
			
			// Formatting is applied only when CorrId_Format is on and a raw id was found.
			// Otherwise the decoded string is returned as is.
			if (CorrId_Format && corrId != null)
				corrId = formatCorrelationId(corrId);
		}
		catch (Exception exc)
		{
			if (Debug_Tracer)
				getModuleFeedback().error("CTG APMclnt: ApmCTGClientCommAreaTracer.extractUserCorrId() FAILED with exception", exc);
		}

		return corrId;
	}
	
	/**
	 * Reads the Commarea field by reflection. getDeclaredField only finds fields declared on the
	 * cached class itself, and any reflection failure is thrown to extractUserCorrId.
	 */
	private String extractUserCORRIDFromCommArea(InvocationData data, String programName, Object eciRequest) throws Exception
	{
		// A program name is required. Without one, no COMMAREA is read.
		if (programName == null || programName.equals(""))
			return null;
		
		if (classOfEciRequest == null)
			classOfEciRequest = eciRequest.getClass();		// allocate Class<?> ... 

		Field commareaField = classOfEciRequest.getDeclaredField(kCommareaFieldKey);
		
		Object commareaObject = commareaField.get(eciRequest);
			
		// If the field holds something other than a byte array, the cast throws and the caller
		// turns that into null.
		byte commarea[] = (byte[]) commareaObject;

		if (commarea == null)
		{
			if (Debug_Tracer)
				getModuleFeedback().verbose("CTG APMclnt: got NULL COMMAREA from \"" + kCommareaFieldKey + "\" field from Program=" + programName);
			return null;
		}
		
		int eci_Commarea_Length = commarea.length;
		
		// The whole slice must fit. With offset 147 and length 100, a 200-byte COMMAREA is
		// rejected, while a 247-byte one is long enough.
		if (eci_Commarea_Length < (corridOffset + corridLength))
		{
			if (Debug_Tracer)
				getModuleFeedback().info("CTG APMclnt: extractUserCORRIDFromCommArea() - Total \"" + kCommareaFieldKey + "\" is too short from Program=" + programName + ". CommArea Length=" + eci_Commarea_Length + ". Configured CorrId_Offset=" + corridOffset + ". CorrId_Length=" + corridLength);
			return null;
		}
		
		// copy the correlation id bytes out of the COMMAREA
		//
		byte[] customer_corrid_bytes = new byte[corridLength]; 
		// Copies bytes corridOffset through corridOffset + corridLength - 1. The range check above
		// keeps this within the array.
		System.arraycopy(commarea, corridOffset, customer_corrid_bytes, 0, corridLength);
		// Each of the corridLength bytes becomes one character, so any padding in the slice stays
		// part of the id.
		String customer_correlation_id = new String(customer_corrid_bytes, IBM037); // EBCDIC decoding into a String
		
		return customer_correlation_id;
	}
	
	/**
	 * Normalises an id in up to three stages. A fixed set of punctuation always becomes '_'. A
	 * second set becomes '_' only when CorrId_SpecialChar_Strip is on. When
	 * CorrId_Underscore_Strip is on, the result is split on '_' and only the first four non-empty
	 * pieces are joined again with '_'.
	 */
	public String formatCorrelationId(String corId)
	{
		// Empty input gives null, the same as a missing id.
		if (corId == null || corId.equals(""))
			return null;
		
		if (Debug_Tracer)
			getModuleFeedback().warn("CTG APMclnt: formatCorrelationId RAW input=" + corId);
		
		// Upper limit on the pieces kept. It is lowered below when fewer pieces exist.
		int numOfTokens = 4;
		
		corId = corId.replace(':', '_');
		corId = corId.replace('-', '_');
		corId = corId.replace('+', '_');
		corId = corId.replace('(', '_');
		corId = corId.replace(')', '_');
		corId = corId.replace('[', '_');
		corId = corId.replace(']', '_');
		corId = corId.replace('*', '_');
		corId = corId.replace('"', '_');
		corId = corId.replace('~', '_');
		corId = corId.replace('^', '_');
		corId = corId.replace('?', '_');
		
		// Turned on by default. With it off, characters such as '.', ',' and '/' pass through
		// unchanged.
		if (CorrId_SpecialChar_Strip)
		{
			corId = corId.replace('\\', '_');
			corId = corId.replace('/', '_');
			corId = corId.replace('{', '_');
			corId = corId.replace('}', '_');
			corId = corId.replace('|', '_');
			corId = corId.replace(',', '_');
			corId = corId.replace('.', '_');
			corId = corId.replace(';', '_');
			corId = corId.replace('=', '_');
			corId = corId.replace('\'', '_');
			corId = corId.replace('<', '_');
			corId = corId.replace('>', '_');
		}
	
		// Without underscore stripping, the replaced string is returned as is, so runs such as
		// "__" and pieces past the fourth stay in the id.
		if (!CorrId_Underscore_Strip)
		{
			if (Debug_Tracer)
				getModuleFeedback().warn("CTG APMclnt1: formatCorrelationId final result=" + corId);
			return corId;				// no more formatting required further ..
		}
		
		if (Debug_Tracer)
			getModuleFeedback().warn("CTG APMclnt: formatCorrelationId REPLACE results=" + corId);
		
		// StringTokenizer skips empty pieces between adjacent delimiters. For example,
		// "AB:-CD.EF_GH_IJ" becomes "AB__CD_EF_GH_IJ" with special-char stripping on, splits into
		// AB, CD, EF, GH, IJ, and is returned as "AB_CD_EF_GH".
		StringTokenizer st = new StringTokenizer(corId, "_");
		List<String> listOfTokens = new ArrayList<String>(); 
		
		int i = 0;
		
		while (st.hasMoreTokens())
		{
			String token = st.nextToken();
			
			if (token.length() > 0)
				listOfTokens.add(i++, token);
		}
		
	    // test if number of tokens is less than the required MAX number of tokens
	    //
	    if (listOfTokens.size() < numOfTokens) 
	    	numOfTokens = listOfTokens.size();

	    StringBuffer stBuff = new StringBuffer();
	    
	    // Adds a '_' after every kept piece. The trailing one is removed below.
	    for (int j=0; j < numOfTokens; j++)
	    {
	    	stBuff.append(listOfTokens.get(j)).append("_");
	    }
	    
	    // If the input was only underscores, no pieces remain, the buffer stays empty and null is
	    // returned. A single piece "A" gives "A_" and then "A".
	    String newCorrId = null;
	    
	    // cut off the last "_" on the string
	    //
	    if (stBuff.length() > 1)
	    	newCorrId = stBuff.substring(0, stBuff.length() - 1);
	    
	    if (Debug_Tracer)
	    	getModuleFeedback().warn("CTG APMclnt2: formatCorrelationId final result=" + newCorrId);
	    
	    st = null;
	    listOfTokens = null;
	    stBuff = null;
	    
	    return newCorrId;
	}

	/**
	 * Reads the Program field by reflection and passes the value to StringUtils.replaceCharAndTrim
	 * with ':' and '-'. Reflection errors are caught and give null.
	 */
	private String extractProgramNameFromCommArea(InvocationData data, Object eciRequest)
	{
		if (classOfEciRequest == null)
			classOfEciRequest = eciRequest.getClass();		// allocate Class<?> ... just a one time thing 

		String result = null;
		
		try 
		{
			Field program_field = classOfEciRequest.getDeclaredField(kProgramField);
		
	    	String programName = (String) program_field.get(eciRequest);
	    	
	    	// A null Program field ends the trace in startTrace, because no component name can be
	    	// built.
	    	if (programName == null)
	    	{
	    		if (Debug_Tracer)
	    			getModuleFeedback().warn("CTG APMclnt: DID NOT find Program Name from \"" + kProgramField + "\" field");
	    		result = null;
	    	}
	    	else
	    		result = StringUtils.replaceCharAndTrim(programName, ':', '-');
		} 
		catch (Exception ex) 
		{
			if (Debug_Tracer)
				getModuleFeedback().error("CTG APMclnt: extractProgramNameFromCommArea() failed to extract Program Name " + ex);
		}

		return result;
	}

	/**
	 * A missing, empty or unreadable Server field yields kDefaultServProgName instead of null.
	 * Calls without a server name are then grouped under "Default".
	 */
	private String extractServerNameFromClientRequest(InvocationData data, Object eciRequest)
	{
		if (classOfEciRequest == null)
			classOfEciRequest = eciRequest.getClass();		// allocate Class<?> ... just a one time thing 

		String serverName = null;
		
		try 
		{
			Field server_field = classOfEciRequest.getDeclaredField(kServerField);

			if (server_field == null)
			{
				if (Debug_Tracer)
					getModuleFeedback().warn("CTG APMclnt: extractServerNameFromClientRequest() - got Server Field equals to null");
				return kDefaultServProgName;
			}
			
	    	serverName = (String) server_field.get(eciRequest);
	    	
	    	if (serverName == null || serverName.isEmpty())
	    	{
	    		if (Debug_Tracer)
	    			getModuleFeedback().warn("CTG APMclnt: extractServerNameFromClientRequest() - DID NOT find Server Name in \"" + kServerField + "\" field");
	    		serverName = kDefaultServProgName;
	    	}
	    	else
	    		serverName = StringUtils.replaceCharAndTrim(serverName, ':', '-');
	    	
	    	if (Debug_Tracer)
	    		getModuleFeedback().info("CTG APMclnt: extractServerNameFromCommArea() - Found Server=" + serverName);
		} 
		catch (Exception ex) 
		{
			if (Debug_Tracer)
				getModuleFeedback().error("CTG APMclnt: extractServerNameFromClientRequest - failed to extract server names from CommArea. Cause=" + ex);
			serverName = kDefaultServProgName;
		}

		return serverName;
	}
	

    /**
     * Declared final, so subclasses cannot override it. The base factory gets no accumulator from
     * this method.
     */
    @Override
    protected final IDataAccumulator createDataAccumulator(String formattedMetricName)
    {
        // accumulators are obtained per component name by the getXxxDataAccumulator methods
        return null; 
    }

    /**
     * Each of these accessors appends a fixed suffix to the component name. For example,
     * "H|SRV1|PROG1" gives "H|SRV1|PROG1:Average Response Time (ms)", and the accumulator of that
     * name is fetched from the factory.
     */
    public IIntegerAggregatingDataAccumulator getAvgeDataAccumulator(String componentName)
    {
       String respTimeName = componentName + ":Average Response Time (ms)";
 	   return getDataAccumulatorFactory().safeGetIntegerAverageDataAccumulator(respTimeName);
    }
    
    public ILongIntervalCounterDataAccumulator getCounterDataAccumulator(String componentName)
    {
    	String counterName = componentName + ":Responses Per Interval";
    	return getDataAccumulatorFactory().safeGetLongIntervalCounterDataAccumulator(counterName);
    }

    public ILongIntervalCounterDataAccumulator getThreshholdDataAccumulator(String componentName)
    {
    	String counterName = componentName + ":Threshhold Exceeded Per Interval";
    	return getDataAccumulatorFactory().safeGetLongIntervalCounterDataAccumulator(counterName);
    }

    public ILongIntervalCounterDataAccumulator getErrorDataAccumulator(String componentName)
    {
    	String counterName = componentName + ":Errors Per Interval";
    	return getDataAccumulatorFactory().safeGetLongIntervalCounterDataAccumulator(counterName);
    }

    /**
     * finishTrace calls this with only the metric prefix. Connect failures are therefore counted
     * under one metric for all servers and programs.
     */
    public ILongIntervalCounterDataAccumulator getConnectFailDataAccumulator(String componentName)
    {
    	String counterName = componentName + ":Errors Per Interval - CICS Connect Failed";
    	return getDataAccumulatorFactory().safeGetLongIntervalCounterDataAccumulator(counterName);
    }
    
    /**
     * Every call records one response-time data point and one response. The threshold and error
     * counters are incremented only when their flags are true, and all four use the given
     * snapshot.
     */
    public void publishMetricsToEM(String componentName, int elapsedTime, boolean threshholdExceeded, boolean reportError, BlameStackSnapshot snapshot)
    {
    	getAvgeDataAccumulator(componentName).IIntegerAggregatingDataAccumulator_recordDataPoint(elapsedTime, snapshot);
    	getCounterDataAccumulator(componentName).ILongIntervalCounterDataAccumulator_addSingleIncident(snapshot);
    	
    	if (threshholdExceeded)
    		getThreshholdDataAccumulator(componentName).ILongIntervalCounterDataAccumulator_addSingleIncident(snapshot);

    	if (reportError)
    		getErrorDataAccumulator(componentName).ILongIntervalCounterDataAccumulator_addSingleIncident(snapshot);

    }
    
    /**
     * Builds one transaction-trace event from the stored wall-clock start and finish times and
     * queues it on the agent. Server and program names are sent as session-style attributes.
     */
    public void writeTranTraceToEM(InvocationData data, String componentName, String serverName, String programName, String userCorrId, boolean foundError)
    {
    	long startTime = data.getWallClockStartTime();
    	long duration = data.getWallClockFinishTime() - startTime;
    	
    	Map<String, String> eventData = new HashMap<String, String>();
    	// The key is "httpsession.attribute." followed by the constant name, for example
    	// "httpsession.attribute.ServerName".
    	String parm_Name = "httpsession.attribute." + kServProgName;
    	eventData.put(parm_Name, serverName);
    	parm_Name = ("httpsession.attribute." + kProgramName);
    	eventData.put(parm_Name, programName);
    	
    	if (userCorrId != null)
    	{
    		parm_Name = kUserCorrelationID;
    		
    		// With CorrId_Parms_Flip on, the id becomes part of the key and the fixed name becomes
    		// the value: id "AB_CD" gives key "CorAB_CD" with value "CorUserCorrelationID". With
    		// it off, the key is "CorUserCorrelationID" and the value is the id.
    		if (this.CorrId_Parms_Flip)
    			eventData.put(new StringBuilder(kCorId).append(userCorrId).toString(), parm_Name);
    		else
    			eventData.put(parm_Name, userCorrId);
    	}
    	
		eventData.put("Trace Type", "Normal");

		// -----------------------------------------------------------------------
		// if an exception was thrown, send its message to the transaction trace
		// -----------------------------------------------------------------------
		if (foundError)
		{
			// thr is dereferenced without a null check, so foundError must be true only when an
			// exception was recorded. finishTrace sets it from hasInvocationThrownException.
			Throwable thr = data.getInvocationThrownException();
			eventData.put("Error Message", thr.getMessage());
		}

		// The component name passed here matches the one used for metrics, so the trace and the
		// metrics line up under the same path.
		TransactionComponentData tcData = TransactionComponentData.createMicroSecTransactionComponentData(componentName, startTime, duration, eventData);
		getAgent().IAgent_queueEvent(tcData);

    	if (Debug_Tracer)
    		getModuleFeedback().info("CTG APMclnt: ITracer_finishTrace() - Completed TranTrace send to EM.  corrid=" + userCorrId);

    	eventData = null;
    	tcData = null;		// cleanup
    }

    /**
     * Runs before the traced call. It returns without starting the timer when both publish flags
     * are off, when the call has no argument, or when the first argument's class name is not
     * exactly com.ibm.ctg.client.ECIRequest, which also excludes subclasses.
     */
    public void ITracer_startTrace(int tracerIndex, InvocationData data)
    {
        if (!PublishMetrics && !PublishTranTrace)
        	return;

    	Object ecigwRequest = null;
        Object invokeObject = data.getInvocationObject();
        
        try
        {         
        	if (data.getInvocationParameterCount() <= 0)
        	{
        		if (Debug_Tracer)
        			getModuleFeedback().error("CTG APMclnt: startTrace flow() with 0 parameters. Skipped.");
        		return;
        	}

        	// Only the first argument is inspected. It is the request object passed to every
        	// extract method below.
        	ecigwRequest = data.getInvocationParameterAsObject(0);
        	
        	if (ecigwRequest == null)
        	{
        		if (Debug_Tracer)
        			getModuleFeedback().error("CTG APMclnt: startTrace - flow() first parameter EciRequest is NULL");
        		return;
        	}

        	Class parm_Class = ecigwRequest.getClass();
        	
        	if (parm_Class == null)
        		return;
        	
        	String parm_ClassName = parm_Class.getName();
        	
        	if (parm_ClassName == null)
        		return;
        	
            if (!parm_ClassName.equals("com.ibm.ctg.client.ECIRequest"))
            {
            	if (Debug_Tracer)
            		getModuleFeedback().info("CTG APMclnt: startTrace - not an ECI request. Parm=" + parm_ClassName + "  invoke_Object=" + invokeObject);
            	return;
            }
        }
        catch (Exception ex)
        {
        	if (Debug_Tracer)
        		getModuleFeedback().error("CTG APMclnt: startTrace - Reflection failed. invoke_Object=" + invokeObject + "  Cause=" + ex);
        }

    	// save this reference for later use ..
    	myInvokeData = data;
        // Every return after this point leaves the timer started. ITracer_finishTrace stops its
        // per-component work when getWallClockStartTime returns -1.
        data.storeWallClockStartTime();		// start timing the call
        
        // after this, everything we are working with is a String
        //
        
        String serverName = extractServerNameFromClientRequest(data, ecigwRequest);        // always returns a non-null value
        
        // The server lookup substitutes the default name for empty or unreadable fields, so this
        // check guards only against a null result.
        if (serverName == null)
        	return;
        
        // A null program name ends the trace here, after timing has started but before any key or
        // component name is stored.
        String programName = extractProgramNameFromCommArea(data, ecigwRequest);		// can be NULL since Program field may not be set yet.
        
        if (programName == null)
        	return;
        
        // Filtering applies only when both a criteria and a pattern are configured. A call that
        // does not match stores nothing, so it produces no metrics or trace.
        if (progNameMatchCriteria != kCTG_MATCH_NONE && progNameMatch != null)
        {
        	boolean name_matches = programNameMatches(programName, progNameMatchCriteria);
        	
        	if (!name_matches)
        		return;
        }
        
        // With the default prefix, server "SRV1" and program "PAY1", this gives "CTG
        // Client|Client_to_Server_Details|SRV1|PAY1".
        String componentName = Frontend_Client_Metrics_HLQ + "|" + serverName + "|" + programName;
        String userCorrId = null;
        
        // only scan when a correlation id length is configured and scanning at start is enabled
        if (programName != null && corridLength > 0 && ScanCorrIdAtStartTrace)
        {
        	// When scanning at start, the COMMAREA is read before the call runs. Otherwise
        	// finishTrace reads it after the call, when the program may have changed the area.
        	userCorrId = extractUserCorrId(data, programName, ecigwRequest);
        }

        // startTrace_Extender gives the user the ability to add custom logic to modify behavior. If false, then the tracing and metric calculation is aborted.
        // This routine can also be used to set any blame component information 
        
        boolean continue_tracing = startTrace_Extender(data, componentName, serverName, programName, userCorrId);
        
        // If the extender returns false, no component name or keys are stored, so finishTrace
        // finds no program name and skips metrics for this call.
        if (!continue_tracing)
        	return;
        
        // finishTrace reads back the name stored at this tracer's index and removes it from the
        // component tracer. The add below and that remove must stay paired.
        data.setComponentNameAt(componentName, tracerIndex);

        // Registers the component so other tracing within this call can be associated with it.
        ComponentTracer componentTracer = getComponentTracer();
        componentTracer.addComponent(componentName);

        // keep the names for finishTrace
        
        data.put(kServProgName, serverName);
        // finishTrace treats a missing program name as the sign that startTrace did not complete.
        // These keys must therefore be stored only after every early return.
        data.put(kProgramName, programName);
        
        if (userCorrId != null)
        	data.put(kUserCorrelationID, userCorrId);
        
        userCorrId = null;
    }


    /**
     * Runs after the traced call. The connect-failure check comes before the start-time check, so
     * it covers every call with a result, even ones startTrace skipped.
     */
    public void ITracer_finishTrace(int tracerIndex, InvocationData data)
    {
    	Integer retCodeObject;
    	BlameStackSnapshot snapshot = null;

        if (!PublishMetrics && !PublishTranTrace)
        	return;

        // setting up an empty BlameStackSnapshot object in order to capture the metrics ..
    	//
        snapshot = BlameStackSnapshot.kEmptyBlameStackSnapshot;

        // The return value is cast to Integer, and a null result counts as 0. Any negative code,
        // such as -3, adds one incident to the connect-failure counter under the plain prefix.
        if (data.hasMethodResultAvailable())
        {
        	retCodeObject = (Integer) data.getInvocationReturnValueAsObject();		
        
        	int cics_RetCode;
        	
        	if (retCodeObject != null)
        		cics_RetCode = retCodeObject.intValue();
        	else
        		cics_RetCode = 0;
        	
        	// Only negative codes are counted here. Zero and positive codes do not affect this
        	// counter.
        	if (cics_RetCode < 0)
        	{
        		String componentName = Frontend_Client_Metrics_HLQ;
        		getConnectFailDataAccumulator(componentName).ILongIntervalCounterDataAccumulator_addSingleIncident(snapshot);
        	}
        }

        // Updated on every finishTrace call that is not stopped by the publish flags, even when
        // the checks below end the call early.
        myInvokeData = data;		// save this reference for later use ..
        
        // only do the following checks if wallclockstarttime was set
        if (data.getWallClockStartTime() == -1)
        	return;			// failed to get the time or some other event occured in startTrace
        
        // -----------------------------------------------------------------------
        // Get the startTrace ServerName, ProgramName and UserCorrelationID
        // -----------------------------------------------------------------------
        String serverName = (String) data.get(kServProgName);
        // These values were stored by startTrace. A null program name means startTrace returned
        // before storing its keys.
        String programName = (String) data.get(kProgramName);
        
        if (programName == null)
        	return;
        
        if (data.getInvocationParameterCount() <= 0)
        {
        	if (Debug_Tracer)
        		getModuleFeedback().error("CTG APMclnt: finishTrace flow() with 0 parameters. Skipped.");
        	return;
        }

        // Used only when the correlation id is read at finish time.
        Object ecigwRequest = data.getInvocationParameterAsObject(0);
        String userCorrId = null;
        
        // The id source depends on ScanCorrIdAtStartTrace: either the value saved by startTrace,
        // which may be absent, or a fresh read of the COMMAREA after the call.
        if (programName != null && corridLength > 0)
        {
        	if (ScanCorrIdAtStartTrace)
        		userCorrId = (String) data.get(kUserCorrelationID);	// scanned at BEGIN of CTGclient call
        	else
        		userCorrId = extractUserCorrId(data, programName, ecigwRequest);
        }
        
        // Reads the name stored at this tracer's index, so the removal matches the add made in
        // startTrace.
        String componentName = data.getComponentNameAt(tracerIndex);
        ComponentTracer componentTracer = getComponentTracer();
        componentTracer.removeComponent(componentName);
        
        // Elapsed time since the start stored in startTrace. It is used for the average metric and
        // the threshold test.
        int elapsedTime = data.getWallClockElapsedTimeAsInt();
        
        // check if an exception was thrown
        boolean foundError = false;
        // Any thrown exception counts as an error for the error counter and adds its message to
        // the transaction trace.
        if (data.hasInvocationThrownException())
        	foundError = true;
        
        boolean threshholdExceeded = false;
        
        // With a threshold of 500, an elapsed time of 620 sets the flag, while exactly 500 does
        // not.
        if (RSPThreshHoldValue > 0 && elapsedTime > RSPThreshHoldValue)
        	threshholdExceeded = true;	// the RSP Time exceeded our threshhold value

    	// finishTrace_Extender returns false to skip publishing metrics and transaction traces
    	boolean sendStuff = finishTrace_Extender(data, componentName, serverName, programName, userCorrId, elapsedTime, threshholdExceeded, foundError, snapshot);
    	
    	// If the extender returns false, neither metrics nor a transaction trace are sent. The
    	// component has already been removed above.
    	if (sendStuff)
    	{
    		if (PublishMetrics)
    			publishMetricsToEM(componentName, elapsedTime, threshholdExceeded, foundError, snapshot);

    		if (PublishTranTrace)
    		{
    			// With a threshold set, only calls slower than it get a transaction trace. With 0,
    			// every call does. Metrics are sent either way when PublishMetrics is on.
    			if (RSPThreshHoldValue == 0 || threshholdExceeded)
    				writeTranTraceToEM(data, componentName, serverName, programName, userCorrId, foundError);
    		}
    	}
        
		userCorrId = null;
    }

    
    // ***************************************************************************************
    // This routine is called before any metric tracing requests are calculated or sent to EM
    // Add implementation if extending ApmCTGClientCommAreaTracer class to modify calling behavior
    // ***************************************************************************************
    public boolean startTrace_Extender(InvocationData data, String ComponentName, String ServerName, String ProgramName, String UserCorrId)
    {
       	// Receives the component name and values computed in startTrace before they are stored. It
       	// is the place to change behaviour per call.
       	return true;				// return value should stay TRUE to get it to keep working
    }


    // ***************************************************************************************
    // This routine is called before any metric tracing requests are calculated or sent to EM
    // Add implementation if extending ApmCTGClientCommAreaTracer class to modify calling behavior
    // ***************************************************************************************
    public boolean finishTrace_Extender(InvocationData data, String ComponentName, String ServerName, String ProgramName, 
    				String UserCorrId, int ElapsedTime, boolean ThreshholdExceeded, boolean ReportError, BlameStackSnapshot Snapshot)
    {                      
    	// Receives the empty snapshot and the flags computed in finishTrace. Returning false
    	// suppresses both the metrics and the transaction trace for this call.
    	return true;				// return value should stay TRUE to get it to keep working
    }
}
