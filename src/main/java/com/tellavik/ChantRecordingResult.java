package com.tellavik;

/**
 * Integer codes for where a recording result goes. The values are separate from
 * ChantRecordingObject, so matching names do not share numbers.
 */
public class ChantRecordingResult {
	// ---[ ChantRecordingResult ]------------------------------------------------------------------
	// Provided as a substitute for the enumerated ChantRecordingResult type.
	// --------------------------------------------------------------------------------------------

	public static final int CRRBuffer = 1,
		CRRFile = 2,
		CRRFileNew = 3,
		CRRText = 4,
		CRRStream = 5;
}
