/*
 * Codes 1 through 25, with no gaps, for string properties.
 */
package com.tellavik;

/**
 * These numbers overlap those of the other constants classes, and a plain int carries no tag
 * telling them apart. For example, 4 is CSPDomain here but CRSAlternatePhrase in
 * ChantResourceStringProperty, and 3 is CSPAudioSourceFileCLSID here but CNPAudioFormat in
 * ChantNumberProperty. The caller must keep track of which set a value came from.
 */
public class ChantStringProperty {
	// ---[ ChantStringProperty ]------------------------------------------------------------------
	// Provided as a substitute for the enumerated ChantStringProperty type.
	// --------------------------------------------------------------------------------------------
	
	public static final int CSPApplication = 1,
	                        CSPAudioDestFileCLSID = 2,
	                        CSPAudioSourceFileCLSID = 3,
	                        CSPDomain = 4,
	                        CSPEngine = 5,
	                        CSPEngineID = 6,
	                        CSPEngineVersion = 7,
	                        CSPISpMMSysAudioInCLSID = 8,
	                        CSPISpMMSysAudioOutCLSID = 9,
	                        CSPLicense = 10,
	                        CSPMicrophone = 11,
	                        CSPMicrophoneHasRunMicWizard = 12,
	                        CSPMicrophonePrompt = 13,
	                        CSPMicrophoneSetupOption = 14,
	                        CSPMicrophoneTitle = 15,
	                        CSPMMAudioDestCLSID = 16,
	                        CSPMMAudioSourceCLSID = 17,
	                        CSPRecognizer = 18,
	                        CSPSerials = 19,
	                        CSPSpeaker = 20,
	                        CSPSpeakerEnrollID = 21,
	                        CSPSuspAudioSourceCLSID = 22,
	                        CSPSynthesizer = 23,
	                        CSPToolsVersion = 24,
	                        CSPTopic = 25;
}
