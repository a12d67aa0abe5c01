/*
 * Traces server-side ECI request handling. On start, it reads the "Server" and "Program" fields of
 * the invoked request object by reflection and filters on the program name. It then builds a
 * metric path and stores the names in the InvocationData, optionally with a correlation ID cut
 * from the request's COMMAREA bytes. On finish, it reads those values back, takes the wall-clock
 * elapsed time and checks for a thrown exception and a response time threshold, then publishes
 * per-path metrics and queues a transaction trace event. startTrace must run first for the same
 * InvocationData, because finishTrace reports nothing when the stored program name is absent, and
 * two overridable hooks can veto reporting at either step.
 */
package com.ca.apm.agent.extension.ctg.tracer.server;

import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.stat.IDataAccumulator;
import com.wily.introscope.agent.stat.IIntegerAggregatingDataAccumulator;
import com.wily.introscope.agent.stat.ILongIntervalCounterDataAccumulator;
import com.wily.introscope.agent.trace.ASingleMetricTracerFactory;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.introscope.agent.trace.ProbeIdentification;
import com.wily.introscope.spec.server.transactiontrace.TransactionComponentData;
import com.wily.introscope.stat.blame.BlameStackSnapshot;
import com.wily.util.properties.AttributeListing;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

/*
Tracer for CTG server ECI requests.

Reads the server and program name from the received request, optionally
extracts a user correlation ID from the COMMAREA, and publishes these metrics
under <HLQ>|<server>|<program>:

Average Response Time (ms)
Responses Per Interval
Threshhold Exceeded Per Interval
Errors Per Interval

A transaction trace event is also sent, either for every request or only for
requests exceeding the configured response time threshhold.
*/

public class ApmCTGServerCorrIDTracer
extends ASingleMetricTracerFactory 
{

	/******************************************************************
     *                             BEGINS                             *
     *            Default Custom configurable Parameters              *
     ******************************************************************/

	private static Class<? extends Object> classOfEciRequest = null;
	
	//  Field names of the ECI request and InvocationData keys
	public static final String kCommareaFieldKey = "Commarea";   // Input for ECI SERVER requests
	public static final String kCommareaLength = "Commarea_Length";
	public static final String kProgramField = "Program";
	public static final String kServerField = "Server";
	/**
	 * Key under which startTrace stores the server name in InvocationData for finishTrace; it is
	 * also appended to the trace event attribute name.
	 */
	public static final String kServProgName = "ServerName";
	public static final String kProgramName = "ProgramName";
	/**
	 * Key for the correlation ID kept between startTrace and finishTrace when scanning at start,
	 * and the default event key for that ID.
	 */
	public static final String kUserCorrelationID = "CorUserCorrelationID";
	/**
	 * Prefix placed before the correlation ID itself when CorrId_Parms_Flip turns the event entry
	 * around.
	 */
	public static final String kCorId = "Cor";
	/**
	 * Charset name used to decode the COMMAREA slice; IBM037 is a single-byte code page, so 100
	 * bytes decode to 100 characters.
	 */
	public static final String IBM037 = "IBM037";

	/**
	 * Values for progNameMatchCriteria: NONE turns filtering off, FULLNAME requires equality with
	 * progNameMatch, START a prefix match and END a suffix match.
	 */
	public static final int kCTG_MATCH_NONE = 0;
	public static final int kCTG_MATCH_FULLNAME = 1;
	public static final int kCTG_MATCH_START = 2;
	public static final int kCTG_MATCH_END = 3;

	/**
	 * Metric path prefix used when the HLQ property is absent; each component path becomes prefix,
	 * server and program joined by '|'.
	 */
	public static final String kDefault_ECI_IPIC_OMAR_Metrics_HLQ = 
			                    "Frontends|CTG Server|CTG_to_CICS_ECI_IPIC_Trace";
	
	//  Defaults, overridden by the agent profile properties below
	public String Backend_Server_Metrics_HLQ = kDefault_ECI_IPIC_OMAR_Metrics_HLQ;
	public boolean Properties_Read = false;
	public boolean PublishMetrics = true;
	public boolean PublishTranTrace = true;
	public boolean ScanCorrIdAtStartTrace = false;  // instead, find CorID on finishTrace
	public boolean CorrId_Format = true;
	public boolean Debug_Tracer = false;
	public boolean CorrId_Parms_Flip = false;
	public boolean CorrId_Underscore_Strip = false;
	public boolean CorrId_SpecialChar_Strip = true;
	/**
	 * Byte position and count of the correlation ID inside the COMMAREA; with the defaults, bytes
	 * 147 through 246 are read, so the COMMAREA must be at least 247 bytes long.
	 */
	public int corridOffset = 147;
	public int corridLength = 100;
	/**
	 * Limit compared with the int wall-clock elapsed time; 0 turns the threshold counter off and
	 * makes every traced request produce a trace event.
	 */
	public int RSPThreshHoldValue = 0;
	public int progNameMatchCriteria = 0;      
	public String progNameMatch = null;
	
	/**
	 * Agent profile property names read by the constructor, each feeding the setting field of
	 * matching meaning above.
	 */
	public static final String PROPERTY_PUBLISH_METRICS = 
			"introscope.agent.ctg.trantracer.publish.metrics";
	public static final String PROPERTY_PUBLISH_TRANTRACE = 
			"introscope.agent.ctg.trantracer.publish.trantrace";
	
	public static final String PROPERTY_CORRIDSCAN_OFFSET = 
			"introscope.agent.ctg.trantracer.corridscan.offset";
	public static final String PROPERTY_CORRIDSCAN_LENGTH = 
			"introscope.agent.ctg.trantracer.corridscan.length";
	public static final String PROPERTY_CORRID_FORMAT = 
			"introscope.agent.ctg.trantracer.corrid.format.id";
	public static final String PROPERTY_CORRIDSCAN_STARTTRACE = 
			"introscope.agent.ctg.trantracer.corridscan.starttrace";

	public static final String PROPERTY_RSPTHRESHHOLD_VALUE = 
			"introscope.agent.ctg.trantracer.rspthreshhold.value";
	public static final String PROPERTY_PROGRAM_NAME = 
			"introscope.agent.ctg.trantracer.program.name";
	public static final String PROPERTY_PROGRAM_MATCH_CRITERIA = 
			"introscope.agent.ctg.trantracer.program.match.criteria";
	
	public static final String PROPERTY_METRIC_HLQ_NAME = 
			"introscope.agent.ctg.trantracer.metric.HLQname";

	public static final String PROPERTY_DEBUG_ENABLE = 
			"introscope.agent.ctg.trantracer.debug";

	public static final String PROPERTY_CORRID_PARMS_FLIP = 
			"introscope.agent.ctg.trantracer.corrid.parmsflip";
	public static final String PROPERTY_CORRID_UNDERSCORE_STRIP = 
			"introscope.agent.ctg.trantracer.corrid.underscorestrip";
	public static final String PROPERTY_CORRID_SPECIALCHAR_STRIP = 
			"introscope.agent.ctg.trantracer.corrid.specialcharstrip";

	/******************************************************************
     *                              ENDS                              *
     *            Default Custom configurable Parameters              *
     ******************************************************************/



	/******************************************************************
	*  This constructor is invoked when tracer is created. 
	*  This constructor reads property values that are specified in 
	*        the IntroscopeAgent.profile file
	******************************************************************/
    public ApmCTGServerCorrIDTracer(IAgent agent, AttributeListing parameters, 
    		ProbeIdentification probe,	Object sampleTracedObject)
    {
        // Each setting below is read from the agent's indexed properties with the same default as
        // its field initializer, so an absent property leaves the default behaviour in place.
        super(agent, parameters, probe, sampleTracedObject);

        if (!Properties_Read)
        {
        PublishMetrics = agent.IAgent_getIndexedProperties().
        		getBooleanProperty(PROPERTY_PUBLISH_METRICS, true);
        PublishTranTrace = agent.IAgent_getIndexedProperties().
        		getBooleanProperty(PROPERTY_PUBLISH_TRANTRACE, true);
        Debug_Tracer = agent.IAgent_getIndexedProperties().
        		getBooleanProperty(PROPERTY_DEBUG_ENABLE, false);
        	corridOffset = agent.IAgent_getIndexedProperties().
                    getIntProperty(PROPERTY_CORRIDSCAN_OFFSET, 147);
        	corridLength = agent.IAgent_getIndexedProperties().
                    getIntProperty(PROPERTY_CORRIDSCAN_LENGTH, 100);
        CorrId_Format = agent.IAgent_getIndexedProperties().
        		getBooleanProperty(PROPERTY_CORRID_FORMAT, true);
        ScanCorrIdAtStartTrace = agent.IAgent_getIndexedProperties().
        		getBooleanProperty(PROPERTY_CORRIDSCAN_STARTTRACE, false);
        RSPThreshHoldValue = agent.IAgent_getIndexedProperties().
        		getIntProperty(PROPERTY_RSPTHRESHHOLD_VALUE, 0);
        // May stay null; startTrace then skips name filtering even when a match criteria value is
        // configured.
        progNameMatch = agent.IAgent_getIndexedProperties().
        		getProperty(PROPERTY_PROGRAM_NAME);
        progNameMatchCriteria = agent.IAgent_getIndexedProperties().
        		getIntProperty(PROPERTY_PROGRAM_MATCH_CRITERIA, kCTG_MATCH_NONE);
        // A null result is replaced by the default prefix; string concatenation would otherwise
        // start every component path with "null".
        Backend_Server_Metrics_HLQ = agent.IAgent_getIndexedProperties().
	    		getProperty(PROPERTY_METRIC_HLQ_NAME);
        if (Backend_Server_Metrics_HLQ == null)
	    	Backend_Server_Metrics_HLQ = kDefault_ECI_IPIC_OMAR_Metrics_HLQ;
        CorrId_Parms_Flip = agent.IAgent_getIndexedProperties().
        		getBooleanProperty(PROPERTY_CORRID_PARMS_FLIP, false);
        CorrId_Underscore_Strip = agent.IAgent_getIndexedProperties().
        		getBooleanProperty(PROPERTY_CORRID_UNDERSCORE_STRIP, false);
        CorrId_SpecialChar_Strip = agent.IAgent_getIndexedProperties().
        		getBooleanProperty(PROPERTY_CORRID_SPECIALCHAR_STRIP, true);	// strips special chars
        
        Properties_Read = true;
        if (Debug_Tracer) getModuleFeedback().warn("CTG APMSrv: constructor completed startup");
        }
    }

   /******************************************************************
    *                 Various GET and SET methods                    * 
    ******************************************************************/

   public boolean getPublishMetricsEnable()
   {
	   return PublishMetrics;
   }

   public boolean getPublishTranTraceEnable()
   {
	   return PublishTranTrace;
   }

   /**
    * Setters change settings for later start and finish calls on this instance only; properties
    * are not read again after the constructor.
    */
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
	   return Backend_Server_Metrics_HLQ;
   }
   
   public boolean getScanCorrIdAtStartTrace()
   {
	   return ScanCorrIdAtStartTrace;
   }
   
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

   /**
    * A null value turns filtering off in startTrace whatever the criteria.
    */
   public void setMatchProgramNameValue(String ProgName)
   {
	   progNameMatch = ProgName;
   }

   public void setRSPTimeThreshhold(int rspTimeThreshhold)
   {
	   RSPThreshHoldValue = rspTimeThreshhold;
   }

   public void setMetricHLQ(String HLQvalue)
   {
	   Backend_Server_Metrics_HLQ = HLQvalue;
   }

   public void setScanCorrIdAtStartTrace(boolean scanvalue)
   {
	   ScanCorrIdAtStartTrace = scanvalue;
   }

   /***************  end GET/SET section *********************************/
   
   
   /***************  begin Access Invocation Data section *********************************/

   public String getUserCorrId(InvocationData data)
   {
	   // Returns the ID that startTrace stored; it is present only when scanning at start was on,
	   // an ID was found and the start hook did not veto.
	   return (String)data.get(kUserCorrelationID);
   }
   
   public String getProgramName(InvocationData data)
   {
	   return (String)data.get(kProgramName);
   }

   public String getServerName(InvocationData data)
   {
	   return (String)data.get(kServProgName);
   }
   
   /**
    * Last InvocationData passed to startTrace or finishTrace on this instance, overwritten on each
    * call that gets past the publish check, even when that call reports nothing.
    */
   public InvocationData myInvokeData = null;
   
   public InvocationData getCTGInvocationData()
   {
	   return myInvokeData;
   }
      
   
   /******************  end Access Invocation Data section *************************************/
   
   /**************** begin program name match section ***************************************/

   public boolean programNameMatches(String rcvdProgName, int matchCriteria)
   {

	   // The criteria argument picks the comparison, and progNameMatch must be non-null, which
	   // startTrace checks before calling. With progNameMatch "PAY", FULLNAME matches only "PAY",
	   // START matches "PAYROLL" and END matches "XPAY"; any other value, including NONE, gives
	   // false.
	   if (matchCriteria == kCTG_MATCH_FULLNAME)
	   {
	   	   if (rcvdProgName.equals(progNameMatch)) return true;
	   }
	   else if (matchCriteria == kCTG_MATCH_START)
	   {
	   	   if (rcvdProgName.startsWith(progNameMatch)) return true;
	   }
	   else if (matchCriteria == kCTG_MATCH_END)
  	   {
	   	   if (rcvdProgName.endsWith(progNameMatch)) return true;
	   }

	   return false;
   }

   
   /**************** end program name match section ***************************************/
   /**************** begin extract users Program name and CORRID from CommArea section ***************************************/
    
   /******************************************************************
    * This method parses the correlation ID from COMMAREA area of SRV Request.
    *
    * If formatting is enabled, the raw CorrID is cleaned up
    * by formatCorrelationId().
    *      
    ******************************************************************/

	public String extractUserCorrId(InvocationData data, String programName)
	{
   	  String corrId = null;

      // A null or empty program name returns null without touching the request object.
      if (programName == null) return null;
      if (programName.equals("")) return null;
      
      // Reflection or decoding exceptions from the COMMAREA read, such as a missing "Commarea"
      // field or a non-byte-array value, land in the catch below and become a null ID rather than
      // an exception from the tracer.
      try
      {
		  corrId = extractUserCORRIDFromCommArea(data, programName);
  		  if (Debug_Tracer) 
  			  getModuleFeedback().info("CTG APMSrv: extractUserCorrId() - found in CommArea for Program="+programName+"  CorrId="+corrId);
   	      if (corrId == null) return null;
   	      
   	      // Formatting is on by default, so the raw decoded window is usually rewritten by
   	      // formatCorrelationId before it is used.
   	      if (CorrId_Format == true)
   	      {
   	    	corrId = formatCorrelationId(corrId);
   	        if (Debug_Tracer) getModuleFeedback().info("CTG APMSrv: extractUserCorrId() - new formatted CorrId="+corrId);
   	      }
        
          return corrId;
      }
      catch (Exception exc)
      {
    	      if (Debug_Tracer) getModuleFeedback().error("CTG APMSrv: extractUserCorrId() FAILED to retrieve CORRID from COMMAREA for Program="
     				+programName+"  cause=",exc);
    	      return null;
      }
	}

    /**
	 * This routine returns just the requested portion of the COMMAREA from the rcvd request
     * @param data - the InvocationData object
	 * @param programName - the name of the Program that was received
     * @return String - the configured COMMAREA slice decoded as IBM037
	 */

	private String extractUserCORRIDFromCommArea(InvocationData data, String programName) throws Exception
	{
        byte[] commarea;
        byte[] customer_corrid_bytes;
        String customer_correlation_id;
        int eci_Commarea_Length;

    	// Depends on classOfEciRequest, which the name extractors set; because that field is
    	// static, the class captured from the first request serves all later requests on every
    	// instance.
    	Object eciRequest = data.getInvocationObject();

    	if (eciRequest == null)
    	{
    		getModuleFeedback().error("CTG APMSrv: extractUserCORRIDFromCommArea() - got Invocation Object as NULL");
    		return null;
    	}
    	else if (classOfEciRequest == null)
    	{
    		getModuleFeedback().warn("CTG APMSrv: extractUserCORRIDFromCommArea() - found classOfEciRequest == null.....returning no corrId");
    		return null;
    	}

    	// getDeclaredField only sees fields declared by that exact class, so "Commarea" has to be
    	// declared in the superclass captured by the name extractors.
    	Field commareaField = classOfEciRequest.getDeclaredField(kCommareaFieldKey);

    	if (commareaField == null)
    	{
    	    if (Debug_Tracer) getModuleFeedback().error("CTG APMSrv: extractUserCORRIDFromCommArea() - rcvd commarea Field equals to null");
    		return null;
    	}
    	else
    	{
    	    commarea = (byte[]) commareaField.get(eciRequest);
    	}

    	if (commarea == null)
    	{
    	    if (Debug_Tracer) getModuleFeedback().info("CTG APMSrv: extractUserCORRIDFromCommArea() - got NULL COMMAREA from \"Commarea\" field from Program="
    	       		                               +programName);
    	    return null;
    	}

        eci_Commarea_Length = commarea.length;

        // The whole window must lie inside the array: with offset 147 and length 100, a 246-byte
        // COMMAREA is rejected and a 247-byte one is accepted.
        if (eci_Commarea_Length < corridOffset+corridLength)
        {
        	if (Debug_Tracer)
        		getModuleFeedback().info("CTG APMSrv: extractUserCORRIDFromCommArea() - Total \"Commarea\" is too short from Program="+
        		programName+". CommArea Length="+eci_Commarea_Length+". Configured CorrId_Offset="+corridOffset+". CorrId_Length="+corridLength);
            return null;
        }

        // Copies exactly corridLength bytes starting at corridOffset, then decodes them; every
        // character of the window, spaces included, ends up in the result.
        customer_corrid_bytes = new byte[corridLength];
    	System.arraycopy(commarea,corridOffset,customer_corrid_bytes,0,corridLength);
        customer_correlation_id = new String(customer_corrid_bytes,IBM037);
        customer_corrid_bytes = null;
        commarea = null;

        return customer_correlation_id;
	}

	/**************** BEGIN Format Correlation String section ***************************************/
	
   /******************************************************************
    * This method cleans up a raw correlation ID.
    *
    * Separator and (optionally) special characters are replaced
    * by underscores. If underscore stripping is enabled, the result is
    * reduced to at most 4 tokens separated by underscore(_).
    *      
    ******************************************************************/

	public String formatCorrelationId(String corId)
	{
		// Null and empty input both give null, so the caller reports no ID.
		if (corId == null) return null;
		if (corId.equals("")) return null;
		
		
		if (Debug_Tracer) getModuleFeedback().warn("CTG APMclnt: formatCorrelationId RAW input=" + corId);

		StringTokenizer st;
        List<String> listOfTokens;
        String token;
        String newCorrId;
        StringBuffer stBuff;
        int numOfTokens = 4;                   // maximum number of tokens kept
        int i;

	    // we may have MULTIPLE separators, so we will
        // replace each one with our preferred separator (the underscore)
	    corId = corId.replace(':','_');
	    corId = corId.replace('-','_');
	    corId = corId.replace('+','_');
	    
	    // This block and the one above always become underscores, whatever the strip settings.
	    corId = corId.replace('(','_');
	    corId = corId.replace(')','_');
	    corId = corId.replace('[','_');
	    corId = corId.replace(']','_');
	    
	    corId = corId.replace('*','_');
	    corId = corId.replace('"','_');
	    corId = corId.replace('~','_');
	    corId = corId.replace('^','_');
	    corId = corId.replace('?','_');
	    
	    // Path separators, '|', '.', ',', ';', '=', quotes and angle brackets become underscores
	    // only when CorrId_SpecialChar_Strip is on, which is the default.
	    if (CorrId_SpecialChar_Strip)
	    {
		    corId = corId.replace('\\','_');
		    
		    corId = corId.replace('/','_');
		    
		    corId = corId.replace('{','_');
		    corId = corId.replace('}','_');
		    
		    corId = corId.replace('|','_');
		    
		    corId = corId.replace(',','_');
		    corId = corId.replace('.','_');
		    corId = corId.replace(';','_');
		    corId = corId.replace('=','_');
		    
		    corId = corId.replace('\'','_');
		    
		    corId = corId.replace('<','_');
		    corId = corId.replace('>','_');
	    }
	    
	     // if we don't want to strip underscores, return the results
	    if (!CorrId_Underscore_Strip)
	    {
	    	// Without underscore stripping, the replaced string is returned at full length with
	    	// runs of underscores kept, e.g. "AB-12::CD" becomes "AB_12__CD".
	    	if (Debug_Tracer) getModuleFeedback().warn("CTG APMclnt1: formatCorrelationId final result="+corId);
	    	return corId;
	    }

	    if (Debug_Tracer) getModuleFeedback().warn("CTG APMclnt: formatCorrelationId REPLACE results="+corId);

	    // If there are more than 4 ("numOfTokens") parameters, we will ONLY return with the first 4
	    st = new StringTokenizer(corId,"_");
        // StringTokenizer treats adjacent underscores as one delimiter, so "AB_12__CD_X_Y" gives
        // the tokens AB, 12, CD, X and Y.
        listOfTokens = new ArrayList<String>();
 	    i = 0;
	    while (st.hasMoreTokens()) {
	    	
	    	token = st.nextToken();
	        if (token.length()>0)   //remove blank token from succeeding separators
	          listOfTokens.add(i++,token);
		}
        // Keeps at most numOfTokens (4) tokens, or fewer when fewer were found.
        if (listOfTokens.size() < numOfTokens) numOfTokens = listOfTokens.size();  //downsize field count to present size

        stBuff = new StringBuffer();
		// Each kept token is followed by an underscore and the last one is cut off below, so AB,
		// 12, CD, X gives "AB_12_CD_X" and Y is dropped.
		for (int j = 0; j < numOfTokens; j++)
		{
			stBuff.append(listOfTokens.get(j)).append("_");
		}
		newCorrId = null;
		// With no tokens, e.g. input made only of separators, the buffer is empty and null is
		// returned; a single token "A" gives "A_" and then "A".
		if (stBuff.length() > 1)
		{
			newCorrId = stBuff.substring(0,stBuff.length()-1);
		}
   	    if (Debug_Tracer) getModuleFeedback().warn("CTG APMclnt2: formatCorrelationId final result="+newCorrId);

   	    st = null;
   	    listOfTokens = null;
   	    stBuff = null;
        return newCorrId;
	}
	
	   /**************** END Format Correlation String section ***************************************/

	   /**************** begin extract users program name section ***************************************/
	   
	   // read the program name from the "Program" field of the received request
	   private String extractProgramNameFromRcvdClientRequest(InvocationData data)
	   {
	    // Shares the lazy setup of the static classOfEciRequest with the server extractor: the
	    // superclass of the request object's runtime class is cached once and reused afterwards.
	    Object invokeObject = data.getInvocationObject();
	    Class invoke_Class;
	    String programName = null;
	    Field progField;

	    if (invokeObject == null)
	    {
	    	getModuleFeedback().error("CTG APMSrv: extractProgramNameFromRcvdClientRequest() - got Invocation Object as NULL ");
	    	return null;
	    }
	    
	    if (classOfEciRequest == null)
	    {
	    	invoke_Class = invokeObject.getClass();
	    	if (invoke_Class == null)
	    	{
	    		getModuleFeedback().error("CTG APMSrv: extractProgramNameFromRcvdClientRequest() - got invokeObject.getClass() == null");
	    		return null;
	    	}
	    	
	    	classOfEciRequest = invoke_Class.getSuperclass();
	    	if (classOfEciRequest == null)
	    	{
	    		getModuleFeedback().error("CTG APMSrv: extractProgramNameFromRcvdClientRequest() - got invokeObject.getSuperclass() == null");
	    		return null;
	    	}
	    }
	
	    try
	    {	        
		    // Reads "Program" reflectively from the cached class; any failure, such as a missing
		    // field or a non-String value, is logged by the catch and null is returned.
		    progField = classOfEciRequest.getDeclaredField(kProgramField);
		    
		    if (progField == null)
		    {
		    	if (Debug_Tracer) getModuleFeedback().warn("CTG APMSrv: extractProgramNameFromRcvdClientRequest() - got Program Field equals to null");
		    	programName = null;
		    	return null;
		    }
		    else
		    {
	    	    programName = (String) progField.get(invokeObject);
	    	    
	    	    if (programName == null)
	    	    {
	    	    	getModuleFeedback().warn("CTG APMSrv: extractProgramNameFromRcvdClientRequest() - DID NOT find Program Name in \"Program\" field");
	    	    	programName = null;
	    	    }
	    	    
	    	    if (Debug_Tracer) getModuleFeedback().info("CTG APMSrv: extractProgramNameFromRcvdClientRequest() - Found  Program="+programName);
		    }
	    }
	    catch(Exception ex)
	    {
	    	getModuleFeedback().error("CTG APMSrv: extractProgramNameFromRcvdClientRequest - failed to extract program names from CommArea "+ex);
	    }
	
	    return programName;
	    
	   }

	   // read the server name from the "Server" field of the received request
	   private String extractServerNameFromRcvdClientRequest(InvocationData data)
	   {
	    // Mirrors the program extractor for the "Server" field; startTrace calls this one first,
	    // so it is normally the call that caches classOfEciRequest.
	    Object invokeObject = data.getInvocationObject();
	    Class invoke_Class = null;
	    String gatewayName = null;
	    Field serverField;
	
	    if (invokeObject == null)
	    {
	    	getModuleFeedback().error("CTG APMSrv: extractServerNameFromRcvdClientRequest() - got Invocation Object as NULL");
	    	return null;
	    }

	    invoke_Class = invokeObject.getClass();
	    
	    if (classOfEciRequest == null)
	    {
	    	if (invoke_Class == null)
	    	{
	    		getModuleFeedback().error("CTG APMSrv: extractServerNameFromRcvdClientRequest() - got invokeObject.getClass() == null");
	    		return null;
	    	}
	    	
	    	classOfEciRequest = invoke_Class.getSuperclass();
	    	if (classOfEciRequest == null)
	    	{
	    		getModuleFeedback().error("CTG APMSrv: extractServerNameFromRcvdClientRequest() - got invokeObject.getSuperclass() == null");
	    		return null;
	    	}
	    }
	    
	    try
	    {	        
		    // A lookup or cast failure is caught below, logged with the runtime class, and gives
		    // null, which ends startTrace for this request.
		    serverField = classOfEciRequest.getDeclaredField(kServerField);
		    
		    if (serverField == null)
		    {
		    	if (Debug_Tracer) getModuleFeedback().warn("CTG APMSrv: extractServerNameFromRcvdClientRequest() - got Server Field equals to null");
		    	gatewayName = null;
		    	return null;
		    }
		    else
		    {
	    	    gatewayName = (String) serverField.get(invokeObject);
	    	
	    	    if (gatewayName == null)
	    	    {
	    	    	if (Debug_Tracer) getModuleFeedback().warn("CTG APMSrv: extractServerNameFromRcvdClientRequest() - DID NOT find Server Name in \"Server\" field");
	    	    	gatewayName = null;
	    	    }
	   	    
	    	    if (Debug_Tracer) getModuleFeedback().info("CTG APMSrv: extractServerNameFromCommArea() - Found Server="+gatewayName);
		    }
	    }
	    catch(Exception ex)
	    {
	    	getModuleFeedback().error("CTG APMSrv: extractServerNameFromRcvdClientRequest - failed to extract server names from CommArea. invoke_class="+
                    invoke_Class+"  Cause="+ex);
	    	gatewayName = null;
	    }
	
	    return gatewayName;
	   }

	   /**************** end extract users program name section ***************************************/

	   /**************   BEGIN metrics section   *****************************************/
	  
		protected final IDataAccumulator createDataAccumulator(String formattedMetricName)
		{
		    // Supplies no single accumulator; metrics are fetched by name from the accumulator
		    // factory for each component path in the methods below.
		    return null;
		}

	   public IIntegerAggregatingDataAccumulator getAvgeDataAccumulator(String componentName)
	   {
		   // The metric name is the component path, a ':' and a label, e.g. "<HLQ>|GW1|PAY:Average
		   // Response Time (ms)"; startTrace replaces ':' in server and program names so this
		   // separator stays unique.
		   String respTimeName = componentName+":Average Response Time (ms)";
		   return getDataAccumulatorFactory().safeGetIntegerAverageDataAccumulator(respTimeName);
	   }
	   
	   public ILongIntervalCounterDataAccumulator getCounterDataAccumulator(String componentName)
	   {
		   String counterName = componentName+":Responses Per Interval";
		   return getDataAccumulatorFactory().safeGetLongIntervalCounterDataAccumulator(counterName);
	   }
	   
	   public ILongIntervalCounterDataAccumulator getThreshholdDataAccumulator(String componentName)
	   {
		   String counterName = componentName+":Threshhold Exceeded Per Interval";
		   return getDataAccumulatorFactory().safeGetLongIntervalCounterDataAccumulator(counterName);
	   }

	   public ILongIntervalCounterDataAccumulator getErrorDataAccumulator(String componentName)
	   {
		   String counterName = componentName+":Errors Per Interval";
		   return getDataAccumulatorFactory().safeGetLongIntervalCounterDataAccumulator(counterName);
	   }
	   
	   public void publishMetricsToEM(String componentName, int elapsedTime, boolean threshholdExceeded, boolean reportError, BlameStackSnapshot snapshot)
	   {
		   // Each call records one data point in the average and one response; the threshold and
		   // error counters only grow when their flag is set, so for the same path they never
		   // exceed the response count.
		   getAvgeDataAccumulator(componentName).IIntegerAggregatingDataAccumulator_recordDataPoint(elapsedTime,snapshot);
		   getCounterDataAccumulator(componentName).ILongIntervalCounterDataAccumulator_addSingleIncident(snapshot);
		   if (threshholdExceeded) getThreshholdDataAccumulator(componentName).ILongIntervalCounterDataAccumulator_addSingleIncident(snapshot);
		   if (reportError) getErrorDataAccumulator(componentName).ILongIntervalCounterDataAccumulator_addSingleIncident(snapshot);
		}

	   public void writeTranTraceToEM(InvocationData data, String componentName, String serverName, String programName, 
			                          String userCorrId, boolean foundError)
	   {
	        Map<String, String> eventData;
	        String parm_Name;
	        
			// Duration is the difference of the stored wall-clock finish and start times, passed
			// with the start time to the transaction component factory.
			long startTime = data.getWallClockStartTime();
			long duration = data.getWallClockFinishTime() - startTime;

		    // set up the business event (tran trace)
	        eventData = new HashMap<String, String>();
	        // Server and program names go under "httpsession.attribute." keys, e.g.
	        // "httpsession.attribute.ProgramName" -> "PAY".
	        parm_Name = "httpsession.attribute."+kServProgName;
	        eventData.put(parm_Name, serverName);
	        parm_Name = "httpsession.attribute."+kProgramName;
  	        eventData.put(parm_Name, programName);
	        if (userCorrId != null)
	        {
	        	// With flipping on, the ID moves into the key and the constant into the value: ID
	        	// "AB_12" gives "CorAB_12" -> "CorUserCorrelationID"; otherwise the entry is
	        	// "CorUserCorrelationID" -> "AB_12".
	        	if (CorrId_Parms_Flip) eventData.put(kCorId+userCorrId, kUserCorrelationID);
	        	else eventData.put(kUserCorrelationID, userCorrId);
	        }
	        eventData.put("Trace Type", "Normal");
            // foundError comes from hasInvocationThrownException in finishTrace, and the
            // exception's message is copied into the event.
            if (foundError)
            {
            	Throwable thr = data.getInvocationThrownException();
            	eventData.put("Error Message", thr.getMessage());
            }

			// create the transaction component data object and write to the EM
            TransactionComponentData tcData = 
					TransactionComponentData.createMicroSecTransactionComponentData(componentName, startTime,
												duration, eventData);

			// The event is queued through the agent rather than written directly.
			getAgent().IAgent_queueEvent(tcData);
			
	        if (Debug_Tracer) getModuleFeedback().info("CTG APMSrv: ITracer_finishTrace() - Completed TranTrace send to EM.  corrid="+userCorrId);
	        
	        eventData = null;
	        tcData = null;
	   }

	   /**************** begin tracer section ***************************************/
	   
	public void ITracer_startTrace(int tracerIndex, InvocationData data)
    {
    	String componentName;
    	String userCorrId;
    	String programName = null;
    	String serverName = null;

    	boolean name_matches = true;

    	// With both outputs off, nothing is recorded, not even the start time, and finishTrace
    	// returns at the same check.
    	if (!PublishMetrics && !PublishTranTrace) return; 
    	myInvokeData = data;
    	// The start time is stored before any name lookup, so it is set even when a later check
    	// ends tracing for this request.
    	data.storeWallClockStartTime();

    	serverName = extractServerNameFromRcvdClientRequest(data);     // get the gateway name
        if (serverName == null) return; // name could not be found

        programName = extractProgramNameFromRcvdClientRequest(data);   // get the program name
        // Returning here leaves kProgramName unset in data, which makes finishTrace skip this
        // request; the filter and veto returns below work the same way.
        if (programName == null) return; // name could not be found

        // Filtering needs both a criteria other than NONE and a configured name; a program that
        // fails the match is not traced at all.
        if (progNameMatchCriteria != kCTG_MATCH_NONE && progNameMatch != null)
        {
	        name_matches = programNameMatches(programName,progNameMatchCriteria);

	        if (!name_matches) return; // name did not match a filter criteria from the profile
        }
	    
        // Names have '|' and ':' replaced so they stay single path segments, e.g. server "GW:1"
        // and program "PAY|A" give "<HLQ>|GW_1|PAY_A".
        componentName = Backend_Server_Metrics_HLQ+"|"+
        		        serverName.replace('|','_').replace(':', '_')+"|"+
        		        programName.replace('|', '_').replace(':', '_');
        
        userCorrId = null;
        // A corridLength of 0 or less turns scanning off, and with ScanCorrIdAtStartTrace false
        // the scan waits for finishTrace.
        if (programName != null && corridLength > 0 && ScanCorrIdAtStartTrace)
        {
            userCorrId = extractUserCorrId(data,programName);
        }
        
        // Subclass hook that sees the names and ID before anything is stored; returning false
        // leaves data without the names, so the request is not reported.
        boolean continue_tracing = startTrace_Extender(data, componentName, serverName, programName, userCorrId);

      	if (!continue_tracing) 
      	{
			  userCorrId = null;
			  return;  //  metric publishing is vetoed
      	}
        
        // finishTrace reads the component name back by tracerIndex and the names by key, so these
        // puts are the hand-off between the two calls.
        data.setComponentNameAt(componentName, tracerIndex);
		data.put(kServProgName, serverName);
		data.put(kProgramName, programName);
		// keep the CorrID for finishTrace
		if (userCorrId != null) data.put(kUserCorrelationID, userCorrId);
		
        userCorrId = null;
    }
    
	
	public void ITracer_finishTrace(int tracerIndex, InvocationData data)
	{
    	String componentName;
    	String userCorrId;
    	String programName;
    	String serverName;
    	boolean foundError;
    	BlameStackSnapshot snapshot;
    	boolean threshholdExceeded;
		int elapsedTime;

		if (!PublishMetrics && !PublishTranTrace) return; 
    	myInvokeData = data;
		// A start time of -1 is treated as not started, and nothing is reported.
		if (data.getWallClockStartTime() == -1) return;

        serverName = (String)data.get(kServProgName);  //we already figured out servername
        
		programName = (String)data.get(kProgramName);
        if (programName == null) return; // name could not be found

		userCorrId = null;
		// The ID is taken from data when it was scanned at start, otherwise the COMMAREA is read
		// now; the outcome is logged at info level regardless of Debug_Tracer.
		if (programName != null && corridLength > 0)
		{
		  if (ScanCorrIdAtStartTrace)
	      {
		    userCorrId = (String)data.get(kUserCorrelationID);
	      }
		  else
		  {
			userCorrId = extractUserCorrId(data,programName);
		  }
          if (userCorrId == null)
        	  getModuleFeedback().info("CTG APMSrv: ITracer_finishTrace() - did NOT find User CorrID");
          else
        	  getModuleFeedback().info("CTG APMSrv: ITracer_finishTrace() - found User CorrID: "+userCorrId);
		}
		
        // Check if finishTrace indicated exception thrown
		foundError = false;
		// Metrics and events are recorded with the empty blame snapshot instead of one captured
		// from the call.
		snapshot = BlameStackSnapshot.kEmptyBlameStackSnapshot;
		
		componentName = data.getComponentNameAt(tracerIndex);
		elapsedTime = data.getWallClockElapsedTimeAsInt();
		
		if (data.hasInvocationThrownException())  
		{
			foundError = true;
		}

		// check for a responseTimeThreshhold Expired
		threshholdExceeded = false;
		// Strictly greater is required: with a threshold of 500, 620 ms counts as exceeded and 500
		// ms does not.
		if (RSPThreshHoldValue > 0 && elapsedTime > RSPThreshHoldValue)
  		    threshholdExceeded = true;

		// Subclass hook run once elapsed time, threshold and error are known; returning false
		// suppresses both metrics and the trace event.
		boolean sendStuff = finishTrace_Extender(data, componentName, serverName, programName, userCorrId, elapsedTime,
				     threshholdExceeded, foundError, snapshot);

		if (sendStuff)
        {
            if (PublishMetrics)
            	publishMetricsToEM(componentName,elapsedTime,threshholdExceeded, foundError,snapshot);
        	
            if (PublishTranTrace)
            {
            	// With a threshold of 0, every request produces a trace event; otherwise only slow
            	// ones do, e.g. with 500, an event is sent for 620 but not for 480.
            	if      (RSPThreshHoldValue == 0) //  send everything
		            writeTranTraceToEM(data, componentName, serverName, programName, userCorrId, foundError);
            	else if (threshholdExceeded) // send SLOW (was threshhold exceeded?)
                	writeTranTraceToEM(data, componentName, serverName, programName, userCorrId, foundError);
            }
        }
        
		userCorrId = null;
    }

    // Extension methods for StartTrace and FinishTrace
    
    public boolean startTrace_Extender(InvocationData data, String ComponentName, String ServerName, String ProgramName, String UserCorrId)
    {
    	// return false to veto publishing of this tran trace
    	
    	return true;
    }
    
    /**
     * Default finish hook that allows all reporting; subclasses can override it to return false
     * and suppress metrics and the trace event for a request.
     */
    public boolean finishTrace_Extender(InvocationData data, 
    		                            String ComponentName, String ServerName, String ProgramName, 
    		                            String UserCorrId,
    		                            int ElapsedTime, boolean ThreshholdExceeded, boolean ReportError, 
    		                            BlameStackSnapshot Snapshot)
    {
    	// return false to veto publishing of this metric or tran trace
    	
    	return true;
    }
}
