package com.tellavik;

/**
 * Bit flags. CRSAsynchronous is 0, so leaving out CRSSynchronous means asynchronous recording.
 */
public class ChantRecordingStyle {
	// ---[ ChantRecordingStyle ]------------------------------------------------------------------
	// Provided as a substitute for the enumerated ChantRecordingStyle type.
	// --------------------------------------------------------------------------------------------

	public static final int CRSAsynchronous = 0x0000,
		CRSSynchronous = 0x0001,
		CRSSpeakRecognizedResults = 0x0002;
}
