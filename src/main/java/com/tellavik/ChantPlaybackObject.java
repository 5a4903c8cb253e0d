package com.tellavik;

/**
 * Integer codes for the kind of object a playback reads from. Numbering starts at 1, not 0.
 */
public class ChantPlaybackObject {
	// ---[ ChantPlaybackObject ]------------------------------------------------------------------
	// Provided as a substitute for the enumerated ChantPlaybackObject type.
	// --------------------------------------------------------------------------------------------

	public static final int CPOBuffer = 1,
		CPOFile = 2,
		CPOText = 3,
		CPOStream = 4;
}
