/*
 * Bit flags for playback, combined with bitwise OR. For example, CPSSynchronous | CPSIsXML gives
 * 0x0011.
 */
package com.tellavik;

/**
 * CPSAsynchronous is zero, so it means "no synchronous bit" and cannot be detected with a bitwise
 * AND test.
 */
public class ChantPlaybackStyle {
	// ---[ ChantPlaybackStyle ]-------------------------------------------------------------------
	// Provided as a substitute for the enumerated ChantPlaybackStyle type.
	// --------------------------------------------------------------------------------------------

	public static final int CPSAsynchronous = 0x0000,
		CPSSynchronous = 0x0001,
		CPSInterrupt = 0x0002,
		CPSInterject = 0x0004,
		CPSNoInterrupt = 0x0008,
		CPSIsXML = 0x0010,
		CPSIsNotXML = 0x0020,
		CPSPersistXML = 0x0040,
		CPSNLPSpeakPunc = 0x0080,
		CPSAllowRepeat = 0x0100;
}
