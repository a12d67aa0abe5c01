/*
 * Instruments CICS Transaction Gateway EPI request objects so that each traced call is named and
 * measured as a backend under the Backends|CTG_to_CICS_EPI tree. ITracer_startTrace calls
 * getCompName, which uses reflection to read the request's Call_Type, Server, Transid and data
 * fields from the superclass of the invoked object. It classifies the call as a transaction, a
 * service call or a clear key, and returns the bare root name, a root|gateway|transaction name, or
 * null to suppress reporting. One tracer instance serves all threads, so getCompName and both
 * trace callbacks are synchronized, and startTrace saves the computed name and skip flag in the
 * call's InvocationData for ITracer_finishTrace to read back. ITracer_finishTrace then records
 * counts, response times and errors, and hands names on the CTG Server|CTG_to_CICS_EPI:execute
 * path to the base BlamePointTracer. Two thread-local slots hold a per-thread sent flag and the
 * last transaction id accepted on that thread.
 */
package com.ca.apm.agent.extension.ctg.tracer.server;

import com.ca.apm.agent.extension.zos.tools.DebugController;
import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.errors.ErrorSnapshotFeatureFactory;
import com.wily.introscope.agent.stat.IDataAccumulator;
import com.wily.introscope.agent.stat.IIntegerFluctuatingCounterDataAccumulator;
import com.wily.introscope.agent.stat.ILongAverageDataAccumulator;
import com.wily.introscope.agent.stat.ILongIntervalCounterDataAccumulator;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.introscope.agent.trace.ProbeIdentification;
import com.wily.introscope.agent.trace.hc2.BlamePointTracer;
import com.wily.introscope.stat.blame.BlameStackSnapshot;
import com.wily.util.properties.AttributeListing;
import com.wily.wilyassert.Assertion;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/** Traces com.ibm.ctg.server.ServerEPIRequest, the connector class used for EPI calls on CICS Transaction Gateways.
 *  The metrics are reported under the Backends|CTG_to_CICS_EPI node. */

@SuppressWarnings({ "UnnecessaryThis", "UnqualifiedStaticUsage" })
public final class ServerEPIRequestTracer extends BlamePointTracer {
	
      // Prefix that printDebugMessage puts in front of every message it sends to the
      // DebugController.
      private static final String CLASS_NAME = "ServerEPIRequestTracer";

      // Transaction id chosen by the latest getCompName run. finishTrace reads it for error
      // messages and for the null check on transaction calls, and clears it just before the final
      // base finish.
      @SuppressWarnings("FieldCanBeLocal")
      private String tran_ID;
      // Index from the latest start or finish callback. getComponentName(InvocationData) falls
      // back on it because that overload takes no index, so it may hold another thread's index.
      @SuppressWarnings("FieldCanBeLocal")
      private int tracerIndex;

      // Last transaction id that getCompName accepted, shared by all threads. A later START_TRAN
      // whose id or payload starts with a quote or closing brace borrows it.
      private String prev_tran_ID;

      // Value of the request's Server field. It is set on ADD_TERMINAL, ADD_EX_TERMINAL and
      // START_TRAN calls and kept between calls, so a START_TRAN whose Server is null reuses the
      // previous gateway.
      @SuppressWarnings("FieldCanBeLocal")
      private String gatewayName;
      // Text built in finishTrace for the last detected failure. It is passed to
      // ErrorSnapshotFeatureFactory and returned by toString.
      @SuppressWarnings({"FieldCanBeLocal", "UnusedDeclaration"})
      private String err_detect_errMessage;
      // Reset when finishTrace starts recording, and set when the return code or a thrown
      // exception marks the call as failed. It selects the extra error counters in the rest of
      // finishTrace.
      @SuppressWarnings("FieldCanBeLocal")
      private boolean error_detected;

      // Cleared for START_TRAN calls and left cleared when a named transaction is resolved.
      // finishTrace treats START_TRAN with this flag cleared as a transaction and every other
      // combination as a service call.
      private boolean is_service_call;
      // Set when the transaction id or the first payload byte matches the clear-key markers.
      // finishTrace then counts the call under the Clear Key aggregate instead of the Service
      // aggregate.
      @SuppressWarnings({"FieldCanBeLocal", "UnusedDeclaration"})
      private boolean is_CLEAR_Key;
      // Set by getCompName when a START_TRAN yields no transaction id. startTrace copies it into
      // the call state so that finishTrace can return without recording. finishTrace sets it again
      // after recording, and the next getCompName run clears it.
      private boolean skip_reporting;

      // Root metric node for every name this tracer builds; the constructor sets it to
      // kBackend_EPI_Metrics_HLQ.
      public String Epi_HLQ;

      // Working component name. startTrace, getCompName and finishTrace all overwrite it, which is
      // why the per-call copy lives in the InvocationData call state.
      private String epi_ComponentName;
      // Suffix strings set by the constructor. The metric names in finishTrace are built from the
      // static k-prefixed constants instead.
      public String InvokesPerSecond;
      public String AggregateCount;

      // EPI call type read from the request's Call_Type field and compared against the EPI_
      // constants. finishTrace zeroes it, has it reread, and zeroes it again once recording ends.
      private int calltype;
      // Return code read from the request's Cics_Rc field in finishTrace. Values below 0, above
      // 17, or equal to 3 or 9 mark the call as failed.
      private int cics_rc;
      // Text returned by the request's getCicsRcString method. It is used in error messages and
      // appended to the per-transaction error counter name.
      private String cics_rc_string;

      // Class name and marker for the sample traced object given to the constructor.
      // obj_InstanceOf equals instanceof_ServerEPIRequest only when that name is exactly
      // com.ibm.ctg.server.ServerEPIRequest.
      String obj_ClassName;
      Class obj_Class;
      int obj_InstanceOf;
      // Scratch fields reused by getCompName and finishTrace while reflecting over the invoked
      // object. Being instance state, they hold whatever the last synchronized run left in them.
      Integer obj_Integer;
      String invoke_ClassName;
      Class invoke_Class;
      // Superclass of the invoked object's class. Call_Type, Server, Transid, data, Cics_Rc and
      // getCicsRcString are looked up on it with getDeclaredField or getDeclaredMethod, which see
      // only members declared by that exact class.
      Class epi_SuperClass;

      // EPI call type codes matched against Call_Type. The leading zeros make the first six values
      // octal literals in Java, but every digit is below eight, so each value equals its decimal
      // reading. EPI_GET_EVENT suppresses reporting, EPI_START_TRAN marks transactions, and the
      // two ADD_TERMINAL codes capture the gateway.
      public static final int EPI_INITIALIZE       = 01;
      public static final int EPI_LIST_SYSTEMS     = 03;
      public static final int EPI_ADD_TERMINAL     = 04;
      public static final int EPI_INQUIRE_SYSTEM   = 05;
      public static final int EPI_DEL_TERMINAL     = 06;
      public static final int EPI_START_TRAN       = 07;
      public static final int EPI_REPLY            = 8;
      public static final int EPI_ATI_STATE        = 9;
      public static final int EPI_GET_EVENT        = 11;
      public static final int EPI_PURGE_TERMINAL   = 13;
      public static final int EPI_ADD_EX_TERMINAL  = 14;
      public static final int EPI_SET_SECURITY     = 15;

      // Value of obj_InstanceOf when the sample object is a ServerEPIRequest; any other class gets
      // -1.
      public static final int instanceof_ServerEPIRequest = 1;

      // Root node for all names. finishTrace appends the kAggregate suffixes to it, producing for
      // example Backends|CTG_to_CICS_EPI:Service Aggregate Count.
      public static final String kBackend_EPI_Metrics_HLQ               = "Backends|CTG_to_CICS_EPI";

      public static final String kAggregate_CLEAR_KEY_Count_Suffix         = ":Clear Key Invocations Aggregate Count";
      public static final String kAggregate_Service_Count_Suffix           = ":Service Aggregate Count";
      public static final String kAggregate_ServiceError_Count_Suffix      = ":Service Aggregate Errors";
      public static final String kAggregate_ServiceReqs_per_Interval_Suffix = ":Service Invocations Per Interval";
      public static final String kAggregate_ServiceRspTime_Suffix          = ":Service Average Response Time (ms)";
      public static final String kAggregate_Transaction_Count_Suffix        = ":Transaction Aggregate Count";
      public static final String kAggregate_TranError_Count_Suffix          = ":Transaction Aggregate Errors";
      public static final String kAggregate_TranReqs_per_Interval_Suffix    = ":Transaction Invocations Per Interval";
      public static final String kAggregate_TranRspTime_Suffix              = ":Transaction Average Response Time (ms)";
      // Appended to a full per-transaction name, giving for example
      // Backends|CTG_to_CICS_EPI|GW1|ABCD:Aggregate Transaction Count.
      public static final String kDetail_Aggregate_Tran_Count_Suffix        = ":Aggregate Transaction Count";

      // Appended to the per-transaction name, followed by a space and cics_rc_string, so that each
      // transaction's errors are counted separately for each return-code text.
      public static final String kError_Count_Suffix = ":Aggregate Errors";

      // Placeholder id that getCompName assigns when it finds nothing usable. Any path that ends
      // with this value returns null, so no metric is ever named with it.
      public static final String kUnknownTranId = "Unknown Transaction Id Grouping";

      // one tracer serves every thread: startTrace keeps its call's name and skip flag in the call's invocation data
      private static final String kCallState_Key = "CTG_ServerEPIRequestTracer_CallState";

      public static final String kBackend_Release_Num_Wily             = "@@@WILY_RELEASE_PLACE_HOLDER@@@";
      public static final String kBackend_Build_Num_Wily               = "@@@WILY_BUILD_NUMBER_PLACE_HOLDER@@@";
      public static final String kAgent_Stats_ECI_Build                = "Agent Stats:CTG PP Build and Release";
      // Value the constructor stores in its thread's sent flag when that flag still holds the
      // initial 0.
      public static final Long   kFlag_Type_ON                         = new Long(1L);

      // Fixed array of 2000 slots; server_array_size holds the same count.
      public static String[] server_name_array = new String[2000];
      public static int server_array_size = 2000;

    // Sink for printDebugMessage output, created from the agent in the constructor.
    private final DebugController debugger;
	

    // Maps a signed byte to the range 0..255 by adding 256 to negative values, so -1 becomes 255
    // and -128 becomes 128.
    private int byteToUnsignedInt(byte b) {
       if ( b < 0 ) {
           return b + 256;
       }
       return b;
    }

      // Renders numBytes bytes starting at startOffset as two lowercase hex digits each, clamping
      // bad arguments instead of throwing. inByteArray must be non-null because its length is read
      // first. Example: bytes {0x0A, 0xFF, 0x10} with startOffset 1 and numBytes 0 expand numBytes
      // to 3, clamp it to 2 and return "ff10".
      public String hexString(byte[] inByteArray, int startOffset, int numBytes) {

//       If nothing to return, return an empty string
         int len = inByteArray.length;
         if (len == 0) {
              return "";
         }
         // An offset at or past the end leaves nothing to print. This test runs before a negative
         // offset is raised to 0.
         if (startOffset >= len) {
             return "";
         }

//       Verify parameters are within the array's range
         if (startOffset < 0) {
             startOffset = 0;
         }
         // A zero or negative count means the rest of the array; the next check trims it to len -
         // startOffset.
         if (numBytes <= 0) {
             numBytes = len;
         }
         if ((startOffset + numBytes) > len) {
             numBytes = len - startOffset;
         }

//       Create a string buffer to hold the result.
//       For each byte, we will produce two hex digits.
//       E.g. 0x01 will map to "01", hex FF maps to "ff", etc.
         StringBuffer str = new StringBuffer(numBytes * 2);

         int i;
         int xEnd = startOffset + numBytes;

//       For each byte in the input buffer, build two hex
//       digits representation of that byte and append to string buffer.
         for (int x = startOffset; x < xEnd; x++) {

//         Convert byte to an unsigned integer so that negative
//         bytes don't produce sign-extended hex digits.
           i = byteToUnsignedInt(inByteArray[x]);

//         For integer values < 16 (hex 0x10), append a "0" to
//         force the emitted hex digit to have two digits.
//         For values >= 16, building the digits directly from
//         the integer value will yield the right result.
           if ( i < 16 ) {
               str.append("0").append(Integer.toHexString(i));
           }
           else {
               str.append(Integer.toHexString(i));
           }
         }
         return str.toString();
     }

	   // Sets the metric prefixes and clears the per-call flags, then classifies the sample traced
	   // object. If the sample's class name is not exactly com.ibm.ctg.server.ServerEPIRequest, or
	   // reading it throws, obj_InstanceOf is not 1, getCompName returns null for every call, and
	   // this tracer records nothing.
	   public ServerEPIRequestTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probe, Object sampleTracedObject) {
	         super(agent, parameters, probe, sampleTracedObject);
	          this.debugger = new DebugController(agent);

	          Epi_HLQ                = kBackend_EPI_Metrics_HLQ;
	          InvokesPerSecond       = ":Invocations Per Second";
	          AggregateCount         = ":Aggregate Count";
	          
	          epi_ComponentName      = null;
	          tran_ID                = null;
	          prev_tran_ID           = null;
	          gatewayName            = null;
	          err_detect_errMessage  = null;
	          error_detected         = false;
	          is_service_call        = false;
	          is_CLEAR_Key           = false;
	          skip_reporting         = false;
	          calltype               = 0;


	          try {
	            obj_Class = sampleTracedObject.getClass();
	            obj_ClassName = obj_Class.getName();
	            if (obj_ClassName.equals("com.ibm.ctg.server.ServerEPIRequest")) {
	                obj_InstanceOf = instanceof_ServerEPIRequest;
	            }
	            else {
	                obj_InstanceOf = -1;
	            }

	            // Marks the constructing thread's sent flag with kFlag_Type_ON while it still
	            // holds the initial 0. The unboxing to long throws if set_Sent_Flag stored null on
	            // this thread, and the catch below logs that.
	            long flag_val = 0;
	            Long flag_valLONG = get_Sent_Flag();
	            flag_val = flag_valLONG;
	            if (flag_val == 0) {
	                set_Sent_Flag(kFlag_Type_ON);
	            }
	          }
	          catch(Exception ex) {
	            printDebugMessage("Wily ServerEPIRequestTracer: constructor exception: ", ex);
	          }
	     }

	    // Each formatted metric name gets a long-average accumulator from the agent's factory.
	    protected final IDataAccumulator createDataAccumulator(String formattedMetricName) {
	        return getDataAccumulatorFactory().safeGetLongAverageDataAccumulator(formattedMetricName);
	    }

	    // Both overloads delegate to the synchronized getCompName, which does all the naming.
	    protected String getComponentName(InvocationData data, int tracerIndex) {
	        return getCompName(data, tracerIndex);
	    }

	    /**
		 * Return the component name for the most recently traced tracer index.
		 */
		protected String getComponentName(InvocationData data) {
			// The tracerIndex field is shared, so it holds the index from the most recent start or
			// finish on any thread.
			return getCompName(data, tracerIndex);
		}
		
		 /**
         Builds the component name for a com.ibm.ctg.server.ServerEPIRequest invocation.
         */

        synchronized String getCompName(InvocationData data, int tracerIndex) {
	          // Per-call defaults: service call, not a clear key, reporting on. The paths below
	          // change these flags, and finishTrace reads them afterwards.
	          is_service_call        = true; 
	          is_CLEAR_Key           = false;
	          skip_reporting         = false; 

	          try {
	              // Starts from the agent's original or parameterized name, which is replaced by
	              // Epi_HLQ once the request checks below pass.
	              epi_ComponentName = data.getOriginalComponentName();
	              if (epi_ComponentName == null) {
	                  epi_ComponentName = formatParameterizedName(data);
	              }

	              // Without an invoked object there are no request fields to read, so the call is
	              // left unnamed.
	              Object invokeObject = data.getInvocationObject();
	              if (invokeObject == null) {
	                 Assertion.wilyAssert("expected a Invocation object");
	                 return null;
	              }

	              // obj_InstanceOf is fixed by the constructor, so a sample of another class
	              // leaves every call unnamed.
	              if (obj_InstanceOf != instanceof_ServerEPIRequest) {
	                 Assertion.wilyAssert("expected a ServerEPIRequest object");
	                 return null;
	              }
	              epi_ComponentName = Epi_HLQ;

	              String tempName = null;

	              invoke_Class = invokeObject.getClass();
	              if (invoke_Class == null) {
	                 return null;
	              }
	              invoke_ClassName = invoke_Class.getName();
	              if (invoke_ClassName == null) {
	                 return null;
	              }

	              epi_SuperClass = invoke_Class.getSuperclass();
	              if (epi_SuperClass == null) {
	                 return null;
	              }

	              // getDeclaredField throws NoSuchFieldException instead of returning null when
	              // the superclass lacks the field. Field.get can throw IllegalAccessException for
	              // a member this class may not access. The outer catch logs either failure and
	              // returns null.
	              Field callTypeField = epi_SuperClass.getDeclaredField("Call_Type");
	              if (callTypeField == null) {
	                  return null;
	              }
	              obj_Integer = (Integer)callTypeField.get(invokeObject);
	              if (obj_Integer == null) {
	                  return null;
	              }
	              calltype = obj_Integer.intValue();

	              // GET_EVENT returns null with reporting still enabled. startTrace then skips
	              // timing because the name is null, and finishTrace stops at the null name in the
	              // call state.
	              if (calltype == EPI_GET_EVENT) {
	                  // skip reporting on all EPI_GET_EVENT requests
	                  return null;
	              }

	              // START_TRAN starts out as a transaction; later steps may still turn it back
	              // into a service call.
	              if (calltype == EPI_START_TRAN) {
	                 is_service_call = false;
	              }
	              else {
	                 is_service_call = true;
	              }

	               // handle EPI_ADD_TERMINAL specifically and gather the gatewayname 
	              if ((calltype == EPI_ADD_EX_TERMINAL) || (calltype == EPI_ADD_TERMINAL)) {
	                  // ADD_TERMINAL and ADD_EX_TERMINAL record the gateway and clear this
	                  // thread's stored id, so a later START_TRAN on this thread cannot fall back
	                  // to an id stored before the terminal was added.
	                  Field serverField = epi_SuperClass.getDeclaredField("Server");
	                  if (serverField == null) {
	                      return null;
	                  }
	                  gatewayName = (String)serverField.get(invokeObject);
	                  tran_ID = null;
	                  set_srv_epi_TranId(null);
	              }

	              // Resolves the id in this order: the Transid field, prev_tran_ID for ids that
	              // refer back, the first payload byte, this thread's stored id, and finally a
	              // name decoded from the payload itself.
	              if (calltype == EPI_START_TRAN) {
	                  Field transidField = epi_SuperClass.getDeclaredField("Transid");
	                  if (transidField == null) {
	                     tran_ID = null;
	                     return null;
	                  }
	                  tran_ID = (String)transidField.get(invokeObject);

	                  // handle it here and gather the gatewayname
	                  Field serverField = epi_SuperClass.getDeclaredField("Server");
	                  if (serverField == null) {
	                      tran_ID = null;
	                      return null;
	                  }
	                  // A null Server leaves gatewayName as set by the last call that supplied
	                  // one.
	                  tempName = (String)serverField.get(invokeObject);
	                  if (tempName != null) {
	                      gatewayName = tempName;
	                  }

	                  is_CLEAR_Key = false;
	                  int tlng = 0;
	                  if (tran_ID != null) {
	                      // Only the first byte decides, and the clear-key test wins when a byte
	                      // matches both groups. Example: "}ABC" becomes prev_tran_ID when one
	                      // exists, and is otherwise handled as a clear key.
	                      byte[] byteName = tran_ID.getBytes();
	                      if (byteName != null) {
	                         if ((byteName[0] == '_') || (byteName[0] == 'm') || (byteName[0] == '-') || (byteName[0] == '`') || (tran_ID.startsWith("_"))) {
	                            // it's a CLEAR KEY
	                            is_CLEAR_Key = true;
	                         }
	                         else if ((byteName[0] == '\'') || (byteName[0] == '}') || (tran_ID.startsWith("-"))) {
	                            // it's a service call using a tranid from a prior call
	                            // substitute in the previous tranid
	                            if (prev_tran_ID != null) {
	                                tran_ID = prev_tran_ID;
	                            }
	                            else {
	                               // it's a synchronization of protected resources using a tranid from a prior call
	                               // treat it like a clear key
	                               is_CLEAR_Key = true;
	                            }
	                         }
	                      }
	                  }

	                  byte[] byteName = null;
	                  byte[] request_data = null;

	                  // The payload is read even when Transid already gave an id, but it is
	                  // inspected only when there is no id and no clear key.
	                  Field dataField = epi_SuperClass.getDeclaredField("data");
	                  if (dataField == null) {
	                     return null;
	                  }
	                  request_data = (byte[])dataField.get(invokeObject);

	                  // Copies at most 7 bytes into a zeroed 7-byte buffer, so a shorter payload
	                  // leaves trailing zeros. Example: a 4-byte payload sets tlng to 4, and bytes
	                  // 4 to 6 stay 0.
	                  if ((request_data != null) && (!is_CLEAR_Key) && (tran_ID == null)) {
	                      // look for CLEAR-KEY and service-tranid
	                      byteName = new byte[7];

	                      if (request_data.length < 7) {
	                         tlng = request_data.length;
	                      }
	                      else {
	                          tlng = 7;
	                      }

	                      System.arraycopy(request_data, 0, byteName, 0, tlng);

	                      // Same first-byte markers as the Transid test, applied to the payload.
	                      // Here a referring byte with no prev_tran_ID leaves the id null instead
	                      // of marking a clear key.
	                      if ((byteName[0] == '_') || (byteName[0] == 'm') || (byteName[0] == '-') || (byteName[0] == '`')) {
	                         // it's a CLEAR KEY
	                         is_CLEAR_Key = true;
	                       }
	                       else if ((byteName[0] == '\'') || (byteName[0] == '}')) {
	                           // it's a service call using a tranid from a prior call
	                           // substitute in the previous tranid
	                           if (prev_tran_ID != null) {
	                              tran_ID = prev_tran_ID;
	                           }
	                       }
	                 }

	                 // Falls back on the id this thread stored on its last accepted transaction;
	                 // ADD_TERMINAL calls reset it.
	                 if (tran_ID == null) {
	                    // verify that we get the same tranid in all calls with the same Cics_Conversation_ID
	                     tran_ID = get_srv_epi_TranId();
	                 }

	                 // Still no id, so default to kUnknownTranId, then try to decode a name from
	                 // the payload if one was copied.
	                 if ((tran_ID == null) && (!is_CLEAR_Key)) {
	                     tran_ID = kUnknownTranId;
	                     if (byteName != null) {
	                          // verify that the  String to be ASCII         
	                          boolean is_ascii = true;
	                          int i;
	                          // Scans bytes 3 to tlng-1 and requires each to lie between 48 and
	                          // 122, that is ASCII '0' through 'z'. When tlng is below 4 the loop
	                          // never runs, and the bytes count as ASCII.
	                          for (i=3; i < tlng; i++) {
	                             if ((byteName[i] < 48) || (byteName[i] > 122)) {
	                                 is_ascii = false;
	                             }
	                          }
	                          if (is_ascii) {
	                              try {
	                                  // tranid type mirror image
	                                  if ((byteName[0] != '\'') && (byteName[0] != '}')) {
	                                      tempName = new String(byteName, 1, tlng-1);
	                                  }
	                                  else {
	                                      tempName = new String(byteName, 3, tlng-3);
	                                  }
	                                  if (tempName.startsWith(" ")) {
	                                      tempName = null;
	                                  }
	                              }
	                              catch (Exception ex) {
	                                 // A negative length lands here, for example tlng 0 with
	                                 // offset 1. The id is cleared, and the null checks below
	                                 // decide the outcome.
	                                 printDebugMessage("    ---WILY_WILY--- getComponentName()_ServerEPI exception Bad Trandid1: ", ex);
	                                 tran_ID = null;
	                                 is_service_call = true;
	                                 epi_ComponentName = Epi_HLQ;
	                                 // do not return. We will decide after this point what to do
	                              }
	                          }

	                          if (!is_ascii) {
	                             boolean is_ebcdic = false;
	                            // i is left at the end of the scan above
	                            if (((byteName[3] & 0xff) >= 128) || (byteName[3] == '{') || (byteName[3] == '|')) {
	                                is_ebcdic = true;
	                           }

	                              if (is_ebcdic) {
	                                  // replace every other character with 0x40
	                                  for (i=3; i < tlng; i++) {
	                                       if (((byteName[i] & 0xff) >= 128) || (byteName[i] == '{') || (byteName[i] == '|')) {
	                                           // skip the character
	                                       }
	                                       else {
	                                          byteName[i] = (byte)64; // 0x40 is the space in EBCDIC
	                                       }
	                                  }                                        
	                                  try {
	                                       tempName = new String(byteName, 3, tlng-3, "Cp037");
	                                       if (tempName.startsWith(" ")) {
	                                           tempName = null;
	                                       }
	                                  }
	                                  catch (Exception ex) {
	                                      printDebugMessage("    ---WILY_WILY--- getComponentName()_ServerEPI exception Bad Trandid2: ", ex);
	                                      tran_ID = null;
	                                      is_service_call = true;
	                                      epi_ComponentName = Epi_HLQ;
	                                      // do not return. We will decide after this point what to do
	                                  }
	                              }
	                            }

	                            // Trimming turns an all-blank decode into null, so the checks
	                            // below treat it as no id.
	                            if (tempName != null) {
	                                tempName = tempName.trim();
	                                if (tempName.length() < 1) {
	                                    tempName = null;
	                                }
	                            }
	                            tran_ID = tempName;
	                         }
	                         else {
	                            // no tranid byteName is present
	                            tran_ID = null;
	                            is_service_call = true;
	                            epi_ComponentName = Epi_HLQ;
	                            // do not return. We will decide after this point what to do
	                         }
	                   }

	                   // Without an id, a non-clear-key call is left unnamed. skip_reporting stays
	                   // false, so startTrace simply sees a null name.
	                   if ((tran_ID == null) && (!is_CLEAR_Key)) {
	                       tran_ID = kUnknownTranId;
	                       is_service_call = true;
	                       return null;
	                   }

	                   // The placeholder and underscore-prefixed ids are never stored. Any other
	                   // id becomes this thread's stored id and also the shared prev_tran_ID used
	                   // by later referring calls.
	                   if ((tran_ID != null) && ((tran_ID.equals(kUnknownTranId)) || (tran_ID.startsWith("_")))) {
	                       is_service_call = true;
	                       return null;
	                   }
	                   else if (tran_ID != null) {
	                       set_srv_epi_TranId(tran_ID);
	                       prev_tran_ID = tran_ID;
	                   }
	                  }
	               }
	              catch (Exception ex) {
	                  // Any reflection or decoding failure in the classification leaves the call
	                  // unnamed.
	                  printDebugMessage("    ---WILY--- getComponentName()_ServerEPI exception1: " + ex.getMessage() + 
	                                    "   assoc_superclass=" + epi_SuperClass.getName(),ex);
	                  return null;
	              }

	              /*
	               * Metric node building Logic:
	               *        
	               *           1.0 if calltype != 07 then metric is for "Backends|CTG_to_CICS_EPI"  and is service call
	               *           2.0 if is_CLEAR_Key then metric is for "Backends|CTG_to_CICS_EPI" 
	               *                                                and is service call
	               *           3.0 otherwise, with a tranid, use the transaction format Backends|CTG_to_CICS_EPI|gateway-name|tranid
	               *                          
	               *    
	              */

	              try {
	                  // Example: a START_TRAN with gateway GW1 and id ABCD yields
	                  // Backends|CTG_to_CICS_EPI|GW1|ABCD, stored both as the data's component
	                  // name and at this tracer index. Non-START_TRAN and clear-key calls fall
	                  // through with the bare root name.
	                  if (calltype != EPI_START_TRAN) {
	                        epi_ComponentName = Epi_HLQ;
	                        is_service_call = true;
	                  }
	                  else {
	                     if (is_CLEAR_Key) {
	                          epi_ComponentName = Epi_HLQ;
	                          is_service_call = true;
	                          is_CLEAR_Key = true;
	                     }
	                     else if (tran_ID == null) {
	                       // This is the only place getCompName sets skip_reporting, which makes
	                       // finishTrace return without recording metrics for the call.
	                       skip_reporting = true;
	                       return null;
	                     }
	                     else if (tran_ID != null) {
	                        epi_ComponentName = Epi_HLQ + "|" + gatewayName + "|" + tran_ID;
	                        data.setComponentName(epi_ComponentName);
	                        calltype = EPI_START_TRAN;
	                        skip_reporting = false;
	                        is_service_call = false;
	                        data.setComponentNameAt(epi_ComponentName,tracerIndex);
	                        return epi_ComponentName;
	                     }
	                  }

	               }
	              catch (Exception ex) {
	                  printDebugMessage("    ---WILY--- getComponentName()_ServerEPI exception2: " + ex.getMessage() + 
	                                    "   assoc_superclass=" + epi_SuperClass.getName(), ex);
	                  return null;
	              }


	            // Root-name path: stores Epi_HLQ at this index so that service and clear-key calls
	            // report under Backends|CTG_to_CICS_EPI.
	            data.setComponentNameAt(epi_ComponentName,tracerIndex);
	            return epi_ComponentName;
	     }



	      // Names the call and saves the name and skip flag in the call's InvocationData under
	      // kCallState_Key. When the call is reportable, it also stores the wall-clock start and
	      // begins blame-point tracing. The saved state matters because calls on other threads
	      // overwrite the instance fields before this call finishes.
	      @Override
	      public synchronized void ITracer_startTrace(int tracerIndex,  InvocationData data) {
	          epi_ComponentName = null;
	          this.tracerIndex = tracerIndex;

	          String stack_epi_ComponentName = null;

	          try {
	              stack_epi_ComponentName = getComponentName(data,tracerIndex);
	              epi_ComponentName = stack_epi_ComponentName;
	              // The state is stored even for a null name, so finishTrace can read it and
	              // return. The skip flag is autoboxed into the Object array, and finishTrace
	              // casts it back to Boolean.
	              data.put(kCallState_Key, new Object[] { epi_ComponentName, skip_reporting });
	          }
	          catch(Exception ex) {
	              // If this throws before data.put, finishTrace finds no call state and returns at
	              // once.
	              printDebugMessage("    ---WILY--- startTrace_ServerReqEPI exception1: ", ex);
	              return;
	          }

	          if ((!skip_reporting)  && (stack_epi_ComponentName != null)) {

	            // calltype was just set by getCompName; GET_EVENT normally already yields a null
	            // name, so this is a second guard.
	            if (calltype == EPI_GET_EVENT) {
	               return;
	            }

	            data.storeWallClockStartTime();
	            // Transaction and service calls alike start blame-point tracing here; the call
	            // kind only changes which metrics finishTrace records.
	            if ((calltype == EPI_START_TRAN) && (!is_service_call)) {
	                // begin monitoring the resources touched by this invocation
	                doStartBlamePointTrace(tracerIndex, data);
	            }
	            else { 
	                   // begin monitoring the resources touched by this invocation
	                   doStartBlamePointTrace(tracerIndex, data);
	            }

	            epi_ComponentName = stack_epi_ComponentName;
	          }
	    }


	      // Restores the name and skip flag saved by startTrace and hands execute-path names to
	      // the base tracer. It then rereads Call_Type and Cics_Rc from the request, records
	      // error, count, response-time and interval metrics, and finally calls the base
	      // finishTrace. Several early returns exit without reaching super.ITracer_finishTrace.
	      @Override
	      public synchronized void ITracer_finishTrace(int tracerIndex, InvocationData data) {
	          this.tracerIndex = tracerIndex;
	          Object[] callState = (Object[]) data.get(kCallState_Key);
	          // A missing call state means startTrace failed before saving it, so nothing is
	          // recorded.
	          if (callState == null) {
	              return;
	          }
	          epi_ComponentName = (String) callState[0];
	          skip_reporting = (Boolean) callState[1];
	          Object invokeObject = data.getInvocationObject();
	          if (invokeObject == null) {
	              Assertion.wilyAssert("    ---WILY--- finishTrace_ServerEPIRequestTracer unable to obtain InvocationObject");
	              return;
	          }

	          // Reset before the reads below; getComponentName further down sets calltype again
	          // from the request.
	          calltype               = 0;
	          cics_rc                = 0;
	          cics_rc_string         = null;

	          final String stack_epi_ComponentName = epi_ComponentName;

	          /* 
	          *  The first part of this logic hands component names on the
	          *  "CTG Server|CTG_to_CICS_EPI:execute" path back to the base tracer.
	          */

	          if ((skip_reporting) || (epi_ComponentName == null)) {
	            return;
	          }
	          else {
	              // Saved names ending in |_ or |null are not reported.
	              if (stack_epi_ComponentName.endsWith("|_")) {
	                 return;
	              }
	              else if (stack_epi_ComponentName.endsWith("|null")) {
	                 return;
	              }

	              // Re-runs getCompName for this call. This refreshes tran_ID, gatewayName,
	              // is_service_call, is_CLEAR_Key and calltype from the request, so the metric
	              // choices below describe this call and not whichever call ran last. It also
	              // updates this thread's stored id and prev_tran_ID again.
	              String agent_CompName = getComponentName(data,tracerIndex);
	              // A null result still leaves the saved name as the data's component name.
	              if (agent_CompName == null) {
	                  data.setComponentName(stack_epi_ComponentName);
	              }

	              // Timing window logic: names on the execute path are finished by the base tracer
	              if (stack_epi_ComponentName.startsWith("CTG Server|CTG_to_CICS_EPI:execute")) {
	                 // Execute-path names: decrement the fluctuating counter at this index if
	                 // there is one, then let the base tracer finish the trace.
	                 IIntegerFluctuatingCounterDataAccumulator cutOffCounterObject = data.getCounterAt(tracerIndex);
	                 final boolean cutOffFlag = cutOffCounterObject != null;
	                 if (cutOffFlag) {
	                     cutOffCounterObject.IIntegerFluctuatingCounterDataAccumulator_decrement();
	                 }
	                 data.getComponentNameAt(tracerIndex);
	                 super.ITracer_finishTrace(tracerIndex, data);
	                 return;
	              }
	              else if ((agent_CompName != null) && (agent_CompName.startsWith("CTG Server|CTG_to_CICS_EPI:execute"))) {
	                  IIntegerFluctuatingCounterDataAccumulator cutOffCounterObject = data.getCounterAt(tracerIndex);
	                  final boolean cutOffFlag = cutOffCounterObject != null;
	                  if (cutOffFlag) {
	                     cutOffCounterObject.IIntegerFluctuatingCounterDataAccumulator_decrement();
	                  }
	                  data.getComponentNameAt(tracerIndex);
	                  super.ITracer_finishTrace(tracerIndex, data);
	                  return;
	              }

	              /*
	               * The second part of this logic deals with the metrics that are on the CTG_to_CICS_EPI metric tree. 
	              */

	              try {
	                  // Repeats the naming lookup of Call_Type and adds Cics_Rc and the
	                  // return-code text, all from the same superclass.
	                  invoke_Class = invokeObject.getClass();
	                  if (invoke_Class == null) {
	                     return;
	                  }
	                  invoke_ClassName = invoke_Class.getName();
	                  if (invoke_ClassName == null) {
	                     return;
	                  }
	                  epi_SuperClass = invoke_Class.getSuperclass();
	                  if (epi_SuperClass == null) {
	                     return;
	                  }
	                  if (obj_ClassName == null) {
	                      return;
	                  }
	                  if (!(obj_ClassName.equals("com.ibm.ctg.server.ServerEPIRequest"))) {
	                     Assertion.wilyAssert("    ---WILY--- finishTrace_ServerEPI expected a ServerEPIRequest");
	                     return;
	                  }

	                  Field callTypeField = epi_SuperClass.getDeclaredField("Call_Type");
	                  if (callTypeField == null) {
	                      return;
	                  }
	                  obj_Integer = (Integer)callTypeField.get(invokeObject);
	                  if (obj_Integer == null) {
	                      return;
	                  }
	                  calltype = obj_Integer.intValue();

	                  if (calltype == EPI_GET_EVENT) {
	                      // skip reporting on all EPI_GET_EVENT requests
	                      return;
	                  }

	                  Field cicsRcField = epi_SuperClass.getDeclaredField("Cics_Rc");
	                  if (cicsRcField == null) {
	                      return;
	                  }
	                  obj_Integer = (Integer)cicsRcField.get(invokeObject);
	                  if (obj_Integer == null) {
	                      return;
	                  }
	                  cics_rc = obj_Integer.intValue();

	                  // getDeclaredMethod with a null parameter list finds the no-argument
	                  // getCicsRcString, and invoke with null arguments calls it with none.
	                  Method cicsRcStringMethod = epi_SuperClass.getDeclaredMethod("getCicsRcString",null);
	                  if (cicsRcStringMethod == null) {
	                      return;
	                  }
	                  cics_rc_string = (String)cicsRcStringMethod.invoke(invokeObject,null);           
	              }
	              catch (Exception ex) {
	                  // Any failure while reading the request ends the finish without metrics.
	                  printDebugMessage("    ---WILY--- finishTrace_ServerEPI exception1: " + ex.getMessage() + 
	                                    "   assoc_superclass=" + epi_SuperClass.getName());
	                  return;
	              }

	              IIntegerFluctuatingCounterDataAccumulator cutOffCounterObject = null;
	              // Timing window logic: names on the execute path are finished by the base tracer
	              if (stack_epi_ComponentName.startsWith("CTG Server|CTG_to_CICS_EPI:execute")) {
	                 // Same hand-off as above, with a debug line that names the counter.
	                 cutOffCounterObject = data.getCounterAt(tracerIndex);
	                 printDebugMessage("    ---WILY_WILY--- finishTrace() ServerEPI TIMING-WINDOW-B alert. stack_epi_ComponentName=" + stack_epi_ComponentName + "  ciCounter=" +   cutOffCounterObject);
	                 final boolean cutOffFlag = cutOffCounterObject != null;
	                 if (cutOffFlag) {
	                     cutOffCounterObject.IIntegerFluctuatingCounterDataAccumulator_decrement();
	                 }
	                 data.getComponentNameAt(tracerIndex);
	                 super.ITracer_finishTrace(tracerIndex, data);
	                 return;
	              }

	              // record the backend metrics
	              try { 

	                   // The snapshot for this call's name is passed to every counter and average
	                   // below, which ties the data points to the current blame stack.
	                   BlameStackSnapshot blamestacksnapshot = getComponentTracer().getSnapshot(stack_epi_ComponentName);

	                   error_detected = false;
	                   // brc starts true and takes the traced method's Boolean result when one is
	                   // available. A non-Boolean result fails the cast and ends in the catch at
	                   // the bottom.
	                   boolean brc = true;

	                   // get the boolean result of the traced method
	                   if (data.hasMethodResultAvailable()) {
	                      Boolean retValue = (Boolean)data.getInvocationReturnValueAsObject();
	                      brc = retValue;
	                   }

	                   // check for any error condition.
	                   if ((cics_rc < 0) || (cics_rc > 17) || (cics_rc == 3) || (cics_rc == 9)) {
	                       brc = false;
	                   }

	                   boolean error_reported = false;
	                   if (!brc) {
		                  // check for any error condition.
	                      if  (   (cics_rc < 0) || (cics_rc > 17) || (cics_rc == 3) || (cics_rc == 9)  ) {
	                           error_detected = true;
	                           // Example message for a transaction call: Transaction invoke error:
	                           // 9  <rc text>  Transaction=ABCD  Gateway=GW1. Service calls add
	                           // only the gateway, and only when it is known.
	                           err_detect_errMessage = "Transaction invoke error: " + cics_rc + "  " +  cics_rc_string;
	                           if ((calltype == EPI_START_TRAN) && (!is_service_call)) {
	                               err_detect_errMessage = err_detect_errMessage +
	                                                  "  Transaction=" + tran_ID +  "  Gateway=" + gatewayName;
	                           }
	                           else {
	                               if (gatewayName != null) {
	                                  err_detect_errMessage = err_detect_errMessage + "  Gateway=" + gatewayName;
	                               }
	                           }
	                           String errorMetricName = stack_epi_ComponentName + ":Errors Per Interval";
	                           // A boundary error is noted and <name>:Errors Per Interval is
	                           // incremented only when the error snapshot feature accepts the
	                           // message. error_reported then stops the thrown-exception check
	                           // from counting the same call twice.
	                           if (ErrorSnapshotFeatureFactory.flagErrorInManagedApplication(err_detect_errMessage)) {
	                               getAgent().IAgent_getComponentTracer().noteBoundaryError();
	                               // now report on errors metric
	                               try {
	                                   getDataAccumulatorFactory().getLongIntervalCounterDataAccumulator(errorMetricName).ILongIntervalCounterDataAccumulator_addSingleIncident();
	                                   error_reported = true;
	                               }
	                               catch (Exception ex) {
	                                  printDebugMessage("    ---WILY--- finishTrace()_ServerEPI exception Bad name1: ", ex);
	                                  return;
	                               }
	                        }
	                   }
	                }

	                if (!error_reported) {                 
	                    // A thrown exception counts only if the return-code path did not report.
	                    // Its message replaces the return-code text, and a null message produces
	                    // text that starts with "null".
	                    if (data.hasInvocationThrownException()) {
	                         error_detected = true;
	                         err_detect_errMessage = data.getInvocationThrownException().getMessage();
	                         if ((calltype == EPI_START_TRAN) && (!is_service_call)) {
	                             err_detect_errMessage = err_detect_errMessage +
	                                               "  Transaction=" + tran_ID +  "  Gateway=" + gatewayName;
	                         }
	                         else {
	                             if (gatewayName != null) {
	                                err_detect_errMessage = err_detect_errMessage + "  Gateway=" + gatewayName;
	                             }
	                         }
	                         String errorMetricName = stack_epi_ComponentName + ":Errors Per Interval";
	                         if (ErrorSnapshotFeatureFactory.flagErrorInManagedApplication(err_detect_errMessage))
	                         {
	                             getAgent().IAgent_getComponentTracer().noteBoundaryError();
	                             // now report on errors metric
	                             try {
	                                 getDataAccumulatorFactory().getLongIntervalCounterDataAccumulator(errorMetricName).ILongIntervalCounterDataAccumulator_addSingleIncident();
	                             }
	                             catch (Exception ex) {
	                              printDebugMessage("    ---WILY--- finishTrace()_ServerEPI exception Bad name2: ", ex);
	                             return;
	                              }
	                         }
	                    }
	                }

	                // Per-transaction counters: the call count, and for failures an error count
	                // keyed by the return-code text, such as
	                // Backends|CTG_to_CICS_EPI|GW1|ABCD:Aggregate Errors <rc text>.
	                if ((calltype == EPI_START_TRAN) && (!is_service_call)) {
	                    if (tran_ID == null) {
	                        return;
	                    }
	               
	                   String formattedMetricName = stack_epi_ComponentName + 
	                                                         kDetail_Aggregate_Tran_Count_Suffix;
	                   IIntegerFluctuatingCounterDataAccumulator counter = getDataAccumulatorFactory().safeGetIntegerFluctuatingCounterDataAccumulator(formattedMetricName);
	                   counter.IIntegerFluctuatingCounterDataAccumulator_increment(blamestacksnapshot);

	                   if (error_detected) {
	                        formattedMetricName = stack_epi_ComponentName + 
	                                                              kError_Count_Suffix + 
	                                                              " " +  cics_rc_string;
	                        // now report on errors metric
	                        counter = getDataAccumulatorFactory().safeGetIntegerFluctuatingCounterDataAccumulator(formattedMetricName);
	                        counter.IIntegerFluctuatingCounterDataAccumulator_increment(blamestacksnapshot);
	                   }

	                   // A negative elapsed time restarts the clock and rereads it. A value that
	                   // is still negative, or a negative nanosecond reading, ends the finish
	                   // before the aggregate metrics.
	                   long elapsed_time = data.getWallClockElapsedTime();
	                   if (elapsed_time < 0) {
	                       data.storeWallClockStartTime();
	                       elapsed_time = data.getWallClockElapsedTime();
	                       if (elapsed_time < 0) {
	                          return;
	                       }
	                   }
	                   elapsed_time = data.getWallClockElapsedTimeNanos();
	                   if (elapsed_time < 0) {
	                      return;
	                   }
	               }

	               String formattedMetricName;
	               String formattedMetricNameRsp;
	               String formattedMetricNameIntv;


	               // Transaction calls use the Transaction suffixes. Other calls use the Clear Key
	               // or Service count suffix together with the Service response-time and interval
	               // suffixes.
	               if ((calltype == EPI_START_TRAN) && (!is_service_call)) {
	                   formattedMetricName     = kBackend_EPI_Metrics_HLQ +
	                                                          kAggregate_Transaction_Count_Suffix; 
	                   formattedMetricNameRsp  = kBackend_EPI_Metrics_HLQ +
	                                                          kAggregate_TranRspTime_Suffix;
	                   formattedMetricNameIntv = kBackend_EPI_Metrics_HLQ + 
	                                                          kAggregate_TranReqs_per_Interval_Suffix;
	               }
	               else {
	                   if (is_CLEAR_Key) {
	                       formattedMetricName = kBackend_EPI_Metrics_HLQ +
	                                                          kAggregate_CLEAR_KEY_Count_Suffix;
	                   }
	                   else {
	                       formattedMetricName = kBackend_EPI_Metrics_HLQ +
	                                                          kAggregate_Service_Count_Suffix;
	                   }
	                    formattedMetricNameRsp  = kBackend_EPI_Metrics_HLQ +
	                                                           kAggregate_ServiceRspTime_Suffix;
	                    formattedMetricNameIntv = kBackend_EPI_Metrics_HLQ + 
	                                                           kAggregate_ServiceReqs_per_Interval_Suffix;
	              }

	              IIntegerFluctuatingCounterDataAccumulator counter;
	              // Counts the call under the aggregate chosen above, for example
	              // Backends|CTG_to_CICS_EPI:Service Aggregate Count.
	              counter = getDataAccumulatorFactory().safeGetIntegerFluctuatingCounterDataAccumulator(formattedMetricName);
	              counter.IIntegerFluctuatingCounterDataAccumulator_increment(blamestacksnapshot);

	              // Response time and per-interval counts are recorded for transaction calls. A
	              // negative elapsed int is recorded as 1.
	              if ((calltype == EPI_START_TRAN) && (!is_service_call)) {
	                 ILongAverageDataAccumulator long_average;

	                 long long_value;
	                 long_average = getDataAccumulatorFactory().safeGetLongAverageDataAccumulator(formattedMetricNameRsp);
	                 long_value = data.getWallClockElapsedTimeAsInt();
	                 if (long_value < 0) {
	                     long_value = 1;
	                 }
	                 long_average.ILongAggregatingDataAccumulator_recordDataPoint(long_value, blamestacksnapshot);

	                // interval metric
	                 ILongIntervalCounterDataAccumulator pi_counter;
	                 pi_counter = getDataAccumulatorFactory().safeGetLongIntervalCounterDataAccumulator(formattedMetricNameIntv);
	                 pi_counter.ILongIntervalCounterDataAccumulator_addSingleIncident(blamestacksnapshot);
	               }

	               // Failures also increment the root-level Transaction or Service error
	               // aggregate.
	               if (error_detected) {
	                   if ((calltype == EPI_START_TRAN) && (!is_service_call)) {
	                       formattedMetricName = kBackend_EPI_Metrics_HLQ + 
	                                                          kAggregate_TranError_Count_Suffix;
	                   }
	                   else {
	                       formattedMetricName = kBackend_EPI_Metrics_HLQ + 
	                                                          kAggregate_ServiceError_Count_Suffix;
	                   }
	                   // now report on errors metric
	                   counter = getDataAccumulatorFactory().safeGetIntegerFluctuatingCounterDataAccumulator(formattedMetricName);
	                   counter.IIntegerFluctuatingCounterDataAccumulator_increment(blamestacksnapshot);
	               }

	               // A null saved name is handed to the base tracer.
	               if  (stack_epi_ComponentName == null) {     
	                    // let the base tracer finish the trace
	                    printDebugMessage("    ---WILY_WILY--- finishTrace()_ServerEPIRequest TIMING_WINDOW_F. CompName=null. Bailing");
	                    data.getComponentNameAt(tracerIndex);
	                    super.ITracer_finishTrace(tracerIndex, data);
	                    return;
	               }

                  // last chance, let's check one more time to see whether there is some invalid timing window
                  agent_CompName = getComponentName(data,tracerIndex);
                  // A null recheck falls back on the saved name, so the prefix test below has a
                  // value to test.
                  if (agent_CompName == null) {
                      data.setComponentName(stack_epi_ComponentName);
  	                agent_CompName = stack_epi_ComponentName;
                  }
                  // Execute-path names found only at this point are handed off the same way as
                  // earlier.
                  if ((agent_CompName.startsWith("CTG Server|CTG_to_CICS_EPI:execute")) || (stack_epi_ComponentName.startsWith("CTG Server|CTG_to_CICS_EPI:execute")))  {
	                 cutOffCounterObject = data.getCounterAt(tracerIndex);
	                 final boolean cutOffFlag1 = cutOffCounterObject != null;
	                 if (cutOffFlag1) {
	                     cutOffCounterObject.IIntegerFluctuatingCounterDataAccumulator_decrement();
	                 }
	                 data.getComponentNameAt(tracerIndex);
	                 super.ITracer_finishTrace(tracerIndex, data);
	                 return;
                   }

                  // after this point check to see if the timing is valid
                  long elapsed_time = data.getWallClockElapsedTime();
	               // A negative elapsed time found after recording also goes to the base tracer,
	               // with the counter decremented first.
	               if (elapsed_time< 0) {
	                  cutOffCounterObject = data.getCounterAt(tracerIndex);
	                  final boolean cutOffFlag2 = cutOffCounterObject != null;
	                  if (cutOffFlag2) {
	                     cutOffCounterObject.IIntegerFluctuatingCounterDataAccumulator_decrement();
	                  }
	                  data.getComponentNameAt(tracerIndex);
	                  super.ITracer_finishTrace(tracerIndex, data);
	                  return;
	               }

	               }
	             catch (Exception ex) {
	                // A failure while recording is logged, and the trace still reaches the reset
	                // and base finish below.
	                printDebugMessage("    ---WILY--- ITracer_finishTrace_ServerEPI exception2: " + ex.getMessage() + 
	                                    "   assoc_superclass=" + epi_SuperClass.getName(), ex);
	             }

              // ready for new call
              skip_reporting         = true;
              calltype               = 0;
              tran_ID                = null;
              // Every call that reaches the end of recording, or fails inside it, finishes through
              // the base tracer here.
              super.ITracer_finishTrace(tracerIndex, data);
	      }

	    }

	    // Every message gets the CLASS_NAME prefix and is printed at detail level.
	    private void printDebugMessage(String message) {
	        this.debugger.printDetail(CLASS_NAME + " : " + message);
	    }

	    // Only the exception's message is appended, not its stack trace; a null message appears as
	    // "null".
	    private void printDebugMessage(String message, Exception e) {
	        printDebugMessage(message + " : " + e.getMessage());
	    }

	    // Returns the last error message built in finishTrace on any thread, or null before the
	    // first error.
	    @Override
	    public String toString() {
	          return this.err_detect_errMessage;
	    }


	 // Per-thread sent flag that starts as 0 on each thread until the constructor running on that
	 // thread sets kFlag_Type_ON.
	 @SuppressWarnings({"UnnecessaryBoxing", "FinalStaticMethod"})
	 private static ThreadLocal<Object> tls_Sent_Build_Version = new ThreadLocal<Object>() {
	         @Override
	         protected synchronized Object initialValue() {
	                  return new Long(0);
	         }
	 };

	 // Each thread reads and writes only its own value.
	 public static Long get_Sent_Flag() {
	          return (Long) tls_Sent_Build_Version.get();
	 }
	 public static void set_Sent_Flag(Long on_flag) {
	          tls_Sent_Build_Version.set(on_flag);
	 }
	 
	 /************************** end sent build number flag ***************************/

	 /********* transaction id *************************************/
	 private static ThreadLocal<Object> srv_epi_TranId = new ThreadLocal<Object>() {
	         // Per-thread last accepted transaction id, null until getCompName stores one.
	         // ADD_TERMINAL and ADD_EX_TERMINAL calls set it back to null.
	         @Override
	         protected synchronized Object initialValue() {
	                  return null;
	         }
	 };

	 // Read by getCompName when a START_TRAN supplies no usable id.
	 public static String get_srv_epi_TranId() {
	         return (String) srv_epi_TranId.get();
	 }
	 public static void set_srv_epi_TranId(String tranId) {
	         srv_epi_TranId.set(tranId);
	 }

}
