package com.tellavik;

/**
 * Integer codes for where a playback result goes. The numbers are independent of
 * ChantPlaybackObject, so CPRStream is 5 where CPOStream is 4.
 */
public class ChantPlaybackResult {
	// ---[ ChantPlaybackResult ]------------------------------------------------------------------
	// Provided as a substitute for the enumerated ChantPlaybackResult type.
	// --------------------------------------------------------------------------------------------

	public static final int CPRBuffer = 1,
		CPRFile = 2,
		CPRFileNew = 3,
		CPRMultiMedia = 4,
		CPRStream = 5;
}
