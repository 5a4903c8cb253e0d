/*
 * Integer codes for number properties, 1 through 36 with no gaps or repeats, kept as static final
 * ints in place of an enum.
 */
package com.tellavik;

/**
 * Because the codes are plain ints, the compiler cannot tell one from any other int. A value such
 * as 37, or a code from another constants class, compiles just as well.
 */
public class ChantNumberProperty {
	// ---[ ChantNumberProperty ]------------------------------------------------------------------
	// Provided as a substitute for the enumerated ChantNumberProperty type.
	// --------------------------------------------------------------------------------------------

	public static final int CNPAdaptationOn = 1,
		CNPAlertBoundary = 2,
		CNPAudioFormat = 3,
		CNPAudioSetupComplete = 4,
		CNPAutoGainEnable = 5,
		CNPAwakeState = 6,
		CNPComplexResponseSpeed = 7,
		CNPDeviceID = 8,
		CNPEcho = 9,
		CNPEnabled = 10,
		CNPEnergyFloor = 11,
		CNPEngineAPI = 12,
		CNPEngineRunning = 13,
		CNPEngineUI = 14,
		CNPHighConfidenceThreshold = 15,
		CNPLanguageID = 16,
		CNPLineID = 17,
		CNPLowConfidenceThreshold = 18,
		CNPMaxAlternates = 19,
		CNPNormalConfidenceThreshold = 20,
		CNPPitch = 21,
		CNPPriority = 22,
		CNPRealTime = 23,
		CNPResourceUsage = 24,
		CNPResponseSpeed = 25,
		CNPRetainAudio = 26,
		CNPSpeakerCalibrated = 27,
		CNPSpeakerModified = 28,
		CNPSpeakerTrained = 29,
		CNPSpeed = 30,
		CNPSpeedNorm = 31,
		CNPThreshold = 32,
		CNPTimeOutComplete = 33,
		CNPTimeOutIncomplete = 34,
		CNPVolume = 35,
		CNPVolumeNorm = 36;
}
