/*
 * Builds transaction-trace names for CICS Transaction Gateway requests. INameFormatter_format
 * calls getPropertiesHashMap, which looks at the first invocation parameter's class (code page,
 * ECI, EPI, ESI or XA) and reads its declared fields by reflection. It normalizes those fields
 * into a map keyed by the public parameter-key constants and stores the map in the InvocationData,
 * so each invocation is parsed once. The formatter then fills the template placeholders from that
 * map, leaving any missing part blank, and swallows read errors so tracing never disturbs the
 * business call. Separately, loadChannelConstructor caches, per thread, the Channel constructor
 * loaded through a request's class loader.
 */
package com.ca.apm.agent.extension.ctg.tracer.eci;

import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.trace.INameFormatter;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.util.WilyStringBuilder;
import com.wily.util.feedback.IModuleFeedbackChannel;
import com.wily.util.text.IStringLocalizer;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

/** 
 * This class is responsible to modify the transaction trace name before it displays it in the UI.
 */
//说明: 
//遇到错误时忽略,不向用户提出警告和错误,以免影响正常业务
public class JavaGatewayNameFormatter implements INameFormatter 
{
	private static final String kListSystems = "LISTSYSTEMS"; 
	private static final String kEciNoExtend = "ECI_NO_EXTEND";
	private static final String kEciExtended = "ECI_EXTENDED";
	private static final String kEciCommit = "ECI_COMMIT";
	private static final String kEciBackout = "ECI_BACKOUT";
	/**
	 * These values are compared with the long read from the request's Extend_Mode field to pick
	 * one of the mode names above.
	 */
	private static final long eciExtended_value = 1;
	private static final long eciCommit_value = 2;
	private static final long eciBackout_value = 4;

	public static final String kCommunicateCTGChannel =                  "CTG Channel";
	public static final String kCommunicateCommAreaStatic =              "CommArea Static";
	public static final String kCommunicateCommAreaDynamic =             "CommArea Dynamic";
	
	public static final String kRequestType_Unknown = "Unknown";
	public static final String kRequestType_CodePage = "Code Page";
	public static final String kRequestType_ECI = "ECI";
	public static final String kRequestType_EPI = "EPI";
	public static final String kRequestType_ESI = "ESI";
	public static final String kRequestType_XA = "XA";
	
	/**
	 * Stored in the map under kCTGRequestCodeParameterKey. INameFormatter_format compares them
	 * with ==, which matches because the map holds these same Integer objects.
	 */
	public static final Integer RequestCode_Unknown = 0;
	public static final Integer RequestCode_CodePage = 1;
	public static final Integer RequestCode_ECI = 2;
	public static final Integer RequestCode_EPI = 3;
	public static final Integer RequestCode_ESI = 4;
	public static final Integer RequestCode_XA = 5;
		
	/**
	 * When this long field is positive, the ECI request is named with program LISTSYSTEMS and no
	 * extend mode.
	 */
	private static final String kMaxNumServersFieldKey = "maxNumServers";

	public static final String kCTGRequestClassParameterKey =  "CTG Request Class";
	public static final String kCTGRequestTypeParameterKey =  "CTG Request Type";
	public static final String kCTGRequestCodeParameterKey =  "CTG Code Type";
	public static final String kUserIDParameterKey =  "User ID";
	public static final String kXARequestTypeParameterKey =  "XA Request Type";
	public static final String kTransactionNameParameterKey = "Transaction Name";
	public static final String kProgramNameParameterKey = "Program Name";
	public static final String kCTGServerNameParameterKey =   "CTG Server Name";
	public static final String kCTGExtendModeParameterKey =  "CTG Extend Mode";
	public static final String kCommunicationMethodParameterKey =  "Communication Method";
	
	// for unknown properties
	private static String NAME_FOR_UNKNOWN = "UNKNOWN";
	 
	/**
	 * Key under which the parsed map is cached in the InvocationData.
	 */
	private static final String kJavaGatewayFlowHashmapKey = "JavaGatewayFlowHashMap";
	/**
	 * Fallback server for EPI, ESI and XA when neither the request nor the connection supplies
	 * one; ECI has no such fallback.
	 */
	private static final String kUndefinedServerName = "UNDEFINED";
	/**
	 * Transaction used for ECI program calls whose Transid is missing or blank.
	 */
	private static final String kDefaultTransactionID = "CSMI";
	
	// Java Gateway class 和 field 
	private static final String kChannelClassKey = "com.ibm.ctg.client.Channel";
	private static final String kConnectionServerFieldKey = "strAddress";
	public static final String kECIChannelFieldKey = "channel";		
	public static final String kECICommareaFieldKey = "Commarea";
	private static final String kECIExtendModeField = "Extend_Mode";
	private static final String kECIProgramField = "Program";
	private static final String kECIServerFieldKey = "Server";	
	private static final String kECITransidFieldKey = "Transid";
	private static final String kECIUserIDFieldKey = "Userid";
	private static final String kEPIServerFieldKey = "Server";	
	private static final String kEPITransidFieldKey = "Transid";
	/**
	 * getDeclaredField matches names case-sensitively, so these spellings must follow each request
	 * class exactly.
	 */
	private static final String kEPIUserIDFieldKey = "userid";
	private static final String kESIServerFieldKey = "server";
	private static final String kESIUserIDFieldKey = "userid";
	private static final String kXAServerFieldKey = "serverName";
	private static final String kXAUserIDFieldKey = "username";
	private static final String kGetRequestTypeStringMethodKey = "getRequestTypeString";
	
	// from IAgent
	protected final IModuleFeedbackChannel fFeedback;
	private final IStringLocalizer fLocalizer;
		
	// speed up with per thread
	private static ThreadLocal<WilyStringBuilder> NameFormatterBuilder = new ThreadLocal<WilyStringBuilder>() {
		@Override protected WilyStringBuilder initialValue() {
			return new WilyStringBuilder(); }
	};
	
	/**
	 * Starts as null on every thread, so each thread's first loadChannelConstructor call performs
	 * the lookup.
	 */
	private static final ThreadLocal<Constructor<?>> threadSpecificChannelConstructor = new ThreadLocal<Constructor<?>>() {
        @Override protected Constructor<?> initialValue() {
        	return null;
        }
    };
	
    private static final ThreadLocal<Class<? extends Object>> threadSpecificClassOfEciRequest = new ThreadLocal<Class<? extends Object>>() {
		@Override protected Class<? extends Object> initialValue() {
			return null; 
		}
	};
	
	public static Constructor<?> getChannelConstructor() {
		return threadSpecificChannelConstructor.get();
	}
	
    /**
     * Loads Channel through the request's own class loader and swaps the thread context loader
     * only for the lookup. The finally block restores it even when the lookup throws. The
     * constructor is cached only after a successful lookup. Later calls on the same thread return
     * the cached constructor, whatever loader their request came from.
     */
    public static Constructor<?> loadChannelConstructor(Object eciRequest) 
    	throws SecurityException, NoSuchMethodException, ClassNotFoundException, NoClassDefFoundError
    {
    	Constructor<?> channelConstructor = getChannelConstructor();
    	
	    if (channelConstructor == null) // 使用 eciRequest 的 classloader 加载 Channel 类
	    {		    	
	    	ClassLoader classLoader = eciRequest.getClass().getClassLoader();
	    	ClassLoader callersClassLoader = Thread.currentThread().getContextClassLoader();
	    	Thread.currentThread().setContextClassLoader(classLoader);
	    	try
	    	{
	    		Class<?> classOfChannel =  Class.forName(kChannelClassKey, true, classLoader);
	    		channelConstructor = classOfChannel.getConstructor(String.class);	
	    	}
	    	finally
	    	{
	    		Thread.currentThread().setContextClassLoader(callersClassLoader);
	    	}
	    	
	    	threadSpecificChannelConstructor.set(channelConstructor);
		}	
	    
	    return channelConstructor;
    }

	/**
	 * Kept as char arrays for WilyStringBuilder.indexOf.
	 */
	private static final char[] kRequestTypePlaceHolder = ("{Request type}").toCharArray();
	private static final char[] kServerNamePlaceHolder = ("{server}").toCharArray();
	private static final char[] kProgramNamePlaceHolder = ("{program}").toCharArray();	
	private static final char[] kTransactionNamePlaceHolder = ("{Transaction}").toCharArray();	
	private static final char[] kXOperationPlaceHolder = ("{xOperation}").toCharArray();
	
	/**
	 * With an empty prefix, substitutions go into the name unchanged.
	 */
	private static final String kEmptyNamePrefix = "";
	
	
	public JavaGatewayNameFormatter(IAgent agent)
	{
		fFeedback = agent.IAgent_getModuleFeedback();
		fLocalizer = agent.IAgent_getStringLocalizer();
	}
	
	//用请求的属性替换 nameTemplate 中的占位符,不存在的成分替换为空串
	@Override
	public String INameFormatter_format(String nameTemplate, InvocationData invocationData) 
	{
		// Stays "Unknown" when no map could be built or the map has no request code.
		String requestType = "Unknown";
		String serverName = null;
		String programName = null;
		String transactionName = null;
		String xOperation = null;			
		
	 	// A null template is returned without touching the builder.
	 	if (nameTemplate == null)
	 	{
	 		return nameTemplate;
	 	}	
	 	
	 	WilyStringBuilder bldr = NameFormatterBuilder.get();
        bldr.setString(nameTemplate);
        
	 	// 读取属性时遇到错误直接忽略,不影响正常业务
	 	try
	 	{
		 	// An exception here, such as a missing first parameter or missing invocation object,
		 	// is swallowed below; every placeholder except request type is then blanked.
		 	Map<String,Object>  propertiesMap = getPropertiesHashMap(invocationData);	 	
		 	if(propertiesMap != null)
		 	{
		 		Integer requestCode = (Integer)propertiesMap.get(kCTGRequestCodeParameterKey);
		 		if(requestCode != null)
		 		{
		 			requestType = (String)propertiesMap.get(kCTGRequestTypeParameterKey);
		 			serverName = (String)propertiesMap.get(kCTGServerNameParameterKey);
		 			programName = (String)propertiesMap.get(kProgramNameParameterKey);
		 			transactionName = (String)propertiesMap.get(kTransactionNameParameterKey);
		 			// For ECI the transaction is never shown. The extend mode shows only when the
		 			// program is null: after commit or backout, a blank Program field, or a failed
		 			// read. For example, Extend_Mode 2 yields ECI_COMMIT.
		 			if(requestCode == RequestCode_ECI)
		 			{
		 				if(programName == null)
		 				{
		 					xOperation = (String)propertiesMap.get(kCTGExtendModeParameterKey);
		 				}
		 				transactionName = null;
		 			}
		 			else if(requestCode == RequestCode_XA)
		 			{
		 				// For XA, the operation is getRequestTypeString's result, or the fallback
		 				// text if that call failed.
		 				xOperation = (String)propertiesMap.get(kXARequestTypeParameterKey);
		 			}
		 		}
		 	}
	 	}
	 	catch(Exception e)
	 	{
	 	}
	 	
		// Only the first occurrence of each placeholder is replaced, and null values become empty.
		// For example, the template "{Request type}:{server}/{program}" with an ECI request to
		// server " cics1 " for program "PROG1" gives "ECI:CICS1/PROG1".
		replacePlaceHolder(bldr, kRequestTypePlaceHolder, kEmptyNamePrefix, requestType);
		replacePlaceHolder(bldr, kServerNamePlaceHolder, kEmptyNamePrefix, serverName);
		replacePlaceHolder(bldr, kProgramNamePlaceHolder, kEmptyNamePrefix, programName);	
		replacePlaceHolder(bldr, kTransactionNamePlaceHolder, kEmptyNamePrefix, transactionName);	
		replacePlaceHolder(bldr, kXOperationPlaceHolder, kEmptyNamePrefix, xOperation);
	 	
	 	// interned string
	 	return bldr.toString().intern();
	}
	
	/**
	 * Replaces only the first occurrence of the placeholder; the prefix is added only to a
	 * non-null substitution, and a missing placeholder leaves the builder unchanged.
	 */
	void replacePlaceHolder(WilyStringBuilder bldr, char[] placeholder, String prefix, String substitution)
	{
		int placeHolderIndex = bldr.indexOf(placeholder);
		if (placeHolderIndex >= 0)
		{
			if (substitution == null)
			{
				substitution = "";
			}
			else
			{
				substitution = prefix + substitution;
			}
			bldr = bldr.replace(placeHolderIndex, placeHolderIndex + placeholder.length, substitution);
		}
	}
	
	protected IModuleFeedbackChannel getFeedback() { return fFeedback; }
 	
	public IStringLocalizer getLocalizer() { return this.fLocalizer; }
		
	// 每个 invocationData 只记录一个reformat后的字段表
		
	//get the reformated request properties and save them to invocationData
	public static Map<String,Object>  getPropertiesHashMap(InvocationData invocationData) 
		throws Exception
	{
		Field channelField = null;
		Object channel = null;
		Object commarea = null;
		String serverName = null;
		String programName = null;
		String transactionName = null;
		String extendModeName = null;
		String xaRequestType = null;
		String userID = null;
		
		// A map cached earlier for this invocation is returned as is, with no fields reread.
		HashMap<String, Object> propertiesHashMap = (HashMap<String, Object>)invocationData.get(kJavaGatewayFlowHashmapKey);
		if(propertiesHashMap != null)
		{
			return propertiesHashMap;
		}
	 	
		// The request is parameter 0; if it is null, getClass throws and the exception propagates
		// to the caller.
		Object gatewayRequest = invocationData.getInvocationParameterAsObject(0);	 
	    Class<? extends Object> classOfGatewayRequest = gatewayRequest.getClass();
	    String classNameOfGatewayRequest = classOfGatewayRequest.getName();
	    			
    	String ctgRequestType = kRequestType_Unknown;
    	Integer requestCode = RequestCode_Unknown;
    	// Only exact class names are recognized. Any other class yields a map holding just the
    	// class name, "Unknown" and code 0.
    	if(classNameOfGatewayRequest.equals("com.ibm.ctg.client.CicsCpRequest"))
		{
    		ctgRequestType = kRequestType_CodePage;
    		requestCode = RequestCode_CodePage;
		}
		else if(classNameOfGatewayRequest.equals("com.ibm.ctg.client.ECIRequest"))
		{
			ctgRequestType = kRequestType_ECI;
			requestCode = RequestCode_ECI;
			
			channel = getMemberOfObject(classOfGatewayRequest, gatewayRequest, kECIChannelFieldKey);
			{				
				try
				{
					// channelField is set only when the declared field exists. That alone decides,
					// further down, whether the channel key goes into the map, even with a null
					// value.
					channelField = classOfGatewayRequest.getDeclaredField(kECIChannelFieldKey);
	        		if(channelField != null)
	        		{
	        			channelField.setAccessible(true);
	        			channel = channelField.get(gatewayRequest);	        			
	        		}
				} 
				catch (NoSuchFieldException | NoClassDefFoundError | IllegalAccessException e)
				{
				} catch (Exception e) {
				}
			}
    					    		
    		commarea = getMemberOfObject(classOfGatewayRequest, gatewayRequest, kECICommareaFieldKey);
    		// Trimmed, and a blank value becomes null, so it can get the CSMI default below.
    		transactionName = (String)getMemberOfObject(classOfGatewayRequest, gatewayRequest, kECITransidFieldKey);
			if (transactionName!=null)
			{
				transactionName = transactionName.trim();
				if (transactionName.length() == 0)
				{
					transactionName = null;
				}			
			}
    		// Any exception in this block leaves the program and extend-mode names null and skips
    		// the CSMI default.
    		try
    		{
        		if (classOfGatewayRequest.getDeclaredField(kMaxNumServersFieldKey).getLong(gatewayRequest)>0)
        		{
        			// list systems
        			programName = kListSystems;
        		}
        		else
        		{           			
        			// Extend_Mode 2 gives ECI_COMMIT and 4 gives ECI_BACKOUT, both with no
        			// program. 1 gives ECI_EXTENDED, and any other value gives ECI_NO_EXTEND; both
        			// of those read Program.
        			Long extendMode = Long.valueOf(classOfGatewayRequest.getDeclaredField(kECIExtendModeField).getLong(gatewayRequest));
        			if (extendMode.longValue() == eciCommit_value)
        			{
        				extendModeName = kEciCommit;
        				programName = null;
        			}
        			else if (extendMode.longValue() == eciBackout_value)
        			{
        				extendModeName = kEciBackout;
        				programName = null;
        			}                            			
        			else
        			{
        				if (extendMode.longValue() == eciExtended_value)
        				{
            				extendModeName = kEciExtended;
            			}
        				else
        				{
            				extendModeName = kEciNoExtend;
        				}
        				
        				programName = (String)getMemberOfObject(classOfGatewayRequest, gatewayRequest, kECIProgramField);
    	    			if (programName!=null)
    	    			{
    	    				programName = programName.trim();
    	    				if (programName.length() == 0)
    	    				{
    	    					programName = null;
    	    				}
    	    			}      			
    	    			
    	    			if (transactionName == null)
    	    			{
    	    				// The default is reached only on the program-call branches, never on
    	    				// commit, backout or list systems.
    	    				transactionName = kDefaultTransactionID;
    	    			}
        			}
    			}
        		
			} catch (Exception e) {}
    		
    		// Falls back to the connection's strAddress, trimmed, and blank becomes null. Unlike
    		// EPI, ESI and XA, an ECI server can stay null and then has no map entry.
    		serverName = (String)getMemberOfObject(classOfGatewayRequest, gatewayRequest, kECIServerFieldKey);
			if (serverName == null)
			{
				// If the invocation object is null, getClass throws and the whole parse fails.
				Object connection = invocationData.getInvocationObject();					
				serverName = (String)getMemberOfObject(connection.getClass(), connection, kConnectionServerFieldKey);
				if (serverName!=null)
				{
					serverName = serverName.trim();
					if (serverName.length() == 0)
					{
						serverName = null;
					}
				}
			}
				
			userID = (String)getMemberOfObject(classOfGatewayRequest, gatewayRequest, kECIUserIDFieldKey);						
		}
		else if(classNameOfGatewayRequest.equals("com.ibm.ctg.client.EPIRequest"))
		{
			ctgRequestType = kRequestType_EPI;
			requestCode = RequestCode_EPI;
			
			serverName = (String)getMemberOfObject(classOfGatewayRequest, gatewayRequest, kEPIServerFieldKey);			
			if (serverName == null)
			{
				Object connection = invocationData.getInvocationObject();					
				serverName = (String)getMemberOfObject(connection.getClass(), connection, kConnectionServerFieldKey);
				if(serverName == null)
				{
					serverName = kUndefinedServerName;
				}
			}
			transactionName = (String)getMemberOfObject(classOfGatewayRequest, gatewayRequest, kEPITransidFieldKey);
			userID = (String)getMemberOfObject(classOfGatewayRequest, gatewayRequest, kEPIUserIDFieldKey);
		}
		else if(classNameOfGatewayRequest.equals("com.ibm.ctg.client.ESIRequest"))
		{
			ctgRequestType = kRequestType_ESI;
			requestCode = RequestCode_ESI;
						
			serverName = (String)getMemberOfObject(classOfGatewayRequest, gatewayRequest, kESIServerFieldKey);
			if (serverName == null)
			{
				Object connection = invocationData.getInvocationObject();					
				serverName = (String)getMemberOfObject(connection.getClass(), connection, kConnectionServerFieldKey);
				if(serverName == null)
				{
					serverName = kUndefinedServerName;
				}
			}
			userID = (String)getMemberOfObject(classOfGatewayRequest, gatewayRequest, kESIUserIDFieldKey);
		}
		else if(classNameOfGatewayRequest.equals("com.ibm.ctg.client.XARequest"))
		{
			ctgRequestType = kRequestType_XA;
			requestCode = RequestCode_XA;
						
			serverName = (String)getMemberOfObject(classOfGatewayRequest, gatewayRequest, kXAServerFieldKey);
			if (serverName == null)
			{
				Object connection = invocationData.getInvocationObject();					
				serverName = (String)getMemberOfObject(connection.getClass(), connection, kConnectionServerFieldKey);
				if(serverName == null)
				{
					serverName = kUndefinedServerName;
				}
			}
			userID = (String)getMemberOfObject(classOfGatewayRequest, gatewayRequest, kXAUserIDFieldKey);
			try
			{
				// getMethod finds public methods only, including inherited ones.
				Method method =  classOfGatewayRequest.getMethod(kGetRequestTypeStringMethodKey);
				method.setAccessible(true);
				xaRequestType = (String)method.invoke(gatewayRequest);
			}
			catch (Exception e)
			{
				// Any failure in finding or invoking the method yields this fixed text.
				xaRequestType = "UNKNOWN XA REQUEST";
			}
		}

		if (serverName!=null)
		{
			// For example, " cics1 " becomes "CICS1".
			serverName = serverName.trim().toUpperCase();
		}
		
		// Class name, type and code are always stored; every other entry appears only when its
		// value is non-null.
		propertiesHashMap = new HashMap<String,Object>();
		// init & set value
		propertiesHashMap.put(kCTGRequestClassParameterKey, classNameOfGatewayRequest);
		propertiesHashMap.put(kCTGRequestTypeParameterKey, ctgRequestType);
		propertiesHashMap.put(kCTGRequestCodeParameterKey, requestCode);
		
		if (programName != null)
		{
			propertiesHashMap.put(kProgramNameParameterKey, programName);
		}
		if (serverName != null)
		{
			propertiesHashMap.put(kCTGServerNameParameterKey, serverName);
		}
		if (transactionName != null)
		{
			propertiesHashMap.put(kTransactionNameParameterKey, transactionName);
		}
		if (extendModeName != null)
		{
			propertiesHashMap.put(kCTGExtendModeParameterKey, extendModeName);
		}
		if (channelField != null)
		{
			propertiesHashMap.put(kECIChannelFieldKey, channel);
		}
		if (commarea != null)
		{
			propertiesHashMap.put(kECICommareaFieldKey, commarea);
		}
		if (userID != null)
		{
			propertiesHashMap.put(kUserIDParameterKey, userID);
		}
		if (xaRequestType != null)
		{
			propertiesHashMap.put(kXARequestTypeParameterKey, xaRequestType);
		}
		
		// Caching here lets later format calls and other readers of this invocation share one
		// mutable map.
		invocationData.put(kJavaGatewayFlowHashmapKey, propertiesHashMap);
		
		return propertiesHashMap;
	}
	
	/**
	 * Searches only fields declared by the exact given class, not its superclasses. Every failure
	 * returns null, so callers cannot tell a missing field from a null value.
	 */
	private static Object getMemberOfObject(Class<? extends Object> classOfObject,
										 Object object, String memberName)
	{
		try
		{
			Field field = classOfObject.getDeclaredField(memberName);
			if (field == null)
			{
				return null;
			}
			field.setAccessible(true);
			return field.get(object);
		}
		catch (NoSuchFieldException | NoClassDefFoundError | IllegalAccessException e)
		{
			return null;
		}
		catch (Exception e)
		{
			return null;
		}
	}
}
