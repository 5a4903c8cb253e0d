/*
 * Codes 1 through 47, with no gaps, for the kind of speech or interface resource a request
 * targets.
 */
package com.tellavik;

/**
 * No code is 0. A JCTArg made with the no-argument constructor keeps its resource field at 0 and
 * matches none of these values. The four-argument constructor stores its resource parameter here
 * unchecked.
 */
public class ChantSpeechResource {
	// ---[ ChantSpeechResource ]------------------------------------------------------------------
	// Provided as a substitute for the enumerated ChantSpeechResource type.
	// --------------------------------------------------------------------------------------------

	public static final int CSRAlternate = 1,
		CSRAlternateWord = 2,
		CSRAppFramework = 3,
		CSRAppLexicon = 4,
		CSRComboBox = 5,
		CSRCommand = 6,
		CSRCommandVocab = 7,
		CSRDgnDictCustom = 8,
		CSRDgnDictEdit = 9,
		CSRDictationMacro = 10,
		CSRDictationSession = 11,
		CSRDictationTemplate = 12,
		CSRDictationTemplateField = 13,
		CSRDictationTopic = 14,
		CSRDictationVocab = 15,
		CSRDomain = 16,
		CSREdit = 17,
		CSREngine = 18,
		CSREvent = 19,
		CSRGrammarVocab = 20,
		CSRIAudio = 21,
		CSRIAudioFile = 22,
		CSRIAudioMM = 23,
		CSRIAudioSourceSusp = 24,
		CSRISpRecoContext = 25,
		CSRISpRecognizer = 26,
		CSRISpVoice = 27,
		CSRISRCentral = 28,
		CSRITTSCentral = 29,
		CSRIVoiceCmd = 30,
		CSRIVoiceText = 31,
		CSRListBox = 32,
		CSRMenu = 33,
		CSRMessageBox = 34,
		CSRNativeGrammarVocab = 35,
		CSRProfile = 36,
		CSRRetainedEvent = 37,
		CSRSpeaker = 38,
		CSRSpeakerEnrollment = 39,
		CSRSystemMenu = 40,
		CSRURL = 41,
		CSRUserLexicon = 42,
		CSRVocabList = 43,
		CSRVocabPhrase = 44,
		CSRVocabRule = 45,
		CSRWindow = 46,
		CSRWord = 47;
}
