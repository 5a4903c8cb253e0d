package com.tellavik;

/**
 * Integer codes for the object a recording captures into. Numbering starts at 1.
 */
public class ChantRecordingObject {
	// ---[ ChantRecordingObject ]-----------------------------------------------------------------
	// Provided as a substitute for the enumerated ChantRecordingObject type.
	// --------------------------------------------------------------------------------------------

	public static final int CROBuffer = 1,
		CROFile = 2,
		CROMultiMedia = 3,
		CROStream = 4;
}
