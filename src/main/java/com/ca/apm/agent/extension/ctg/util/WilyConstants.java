package com.ca.apm.agent.extension.ctg.util;

/**
 * Constants needed in the Wily environment.
 *
 */
public class WilyConstants {


	/**
	 * Variables passed-in by the build process to identify the package release.
	 */
	public static final String kCTG_Release_Level = "@@@WILY_RELEASE_PLACE_HOLDER@@@";
	/**
	 * These stay as the literal placeholder text unless the build substitutes them.
	 */
	public static final String kCTG_Build_Number = "@@@WILY_BUILD_NUMBER_PLACE_HOLDER@@@";

	/** value identifying a Connection as being Open - that is, its 'open count' is non-zero */
	public static final long	kCTG_IS_OPEN = 0x80000000L;
	/** value holding a bit mask for non-'sign' bits, for testing for 0 non-zero (subset) */
	public static final long	kCTG_NO_OPEN_BIT =			0x7fffffff;

	// reserved values for the "caller" data member
	public static final long kCTG_RESET_Caller = 0;
	/**
	 * Shares the value 0 with kCTG_RESET_Caller, so a reset caller cannot be told apart from a
	 * base ECI caller by value.
	 */
	public static final long kCTG_BASE_Eci_Caller = 0;
	public static final long kCTG_JCA_Eci_Caller = 1;
	public static final long kCTG_CCF_Eci_Caller = 2;
	public static final long kCTG_BASE_Epi_Caller = 3;
	public static final long kCTG_JCA_Epi_Caller = 4;
	public static final long kCTG_CCF_Epi_Caller = 5;
	public static final long kCTG_LOCAL_Eci_Caller = 6;
	public static final long kCTG_LOCAL_Epi_Caller = 7;

	/** String default value for Tran in EPI/ECI calls made with NO tran id given */
	public static final String kCTG_Default_TranId = "EMBEDDED_TRANID";
	public static final String kCLEAR_KEY_TRAN_ID = "_";

}
