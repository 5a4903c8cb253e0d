package com.tellavik;

/**
 * Integer codes for string properties of a resource or event. CRSWordPhoneme follows
 * CRSWordLexicalText, 51, with the value 52. Code that switches on these constants can tell
 * those two apart, and a switch with both as case labels compiles.
 */
public class ChantResourceStringProperty {
	// ---[ ChantResourceStringProperty ]----------------------------------------------------------
	// Provided as a substitute for the enumerated ChantResourceStringProperty type.
	// --------------------------------------------------------------------------------------------

	public static final int CRSAlternateAnnotatedPhrase = 1,
		CRSAlternateCommand = 2,
		CRSAlternatePhonemes = 3,
		CRSAlternatePhrase = 4,
		CRSAlternateText = 5,
		CRSAlternateWordDisplayText = 6,
		CRSAlternateWordLexicalText = 7,
		CRSAlternateWordPhoneme = 8,
		CRSAlternateWordPropertyName = 9,
		CRSAlternateWordValStr = 10,
		CRSDictationMacroDescription = 11,
		CRSDictationMacroDomain = 12,
		CRSDictationMacroName = 13,
		CRSDictationMacroText = 14,
		CRSDictationTemplateDescription = 15,
		CRSDictationTemplateDomain = 16,
		CRSDictationTemplateName = 17,
		CRSDictationTemplateText = 18,
		CRSDictationTemplateFieldDefaultText = 19,
		CRSDictationTemplateFieldPrompt = 20,
		CRSDictationTemplateFieldSelWords = 21,
		CRSDictationTopic = 22,
		CRSDictationTopicDescription = 23,
		CRSDomain = 24,
		CRSDomainAlphabet = 25,
		CRSDomainDescription = 26,
		CRSDomainLanguage = 27,
		CRSEngine = 28,
		CRSEngineDialect = 29,
		CRSEngineID = 30,
		CRSEngineMfgName = 31,
		CRSEngineProductName = 32,
		CRSEngineSpeaker = 33,
		CRSEngineStyle = 34,
		CRSEventAnnotatedPhrase = 35,
		CRSEventBookMarkString = 36,
		CRSEventCommand = 37,
		CRSEventCurrentPhoneme = 38,
		CRSEventFile = 39,
		CRSEventNextPhoneme = 40,
		CRSEventPhonemes = 41,
		CRSEventPhrase = 42,
		CRSEventStringPropertyVal = 43,
		CRSEventText = 44,
		CRSSpeaker = 45,
		CRSSpeakerDescription = 46,
		CRSSpeakerEnrollDescription = 47,
		CRSSpeakerEnrollID = 48,
		CRSSpeakerEnrollLanguage = 49,
		CRSWordDisplayText = 50,
		CRSWordLexicalText = 51,
		CRSWordPhoneme = 52,
		CRSWordPropertyName = 53,
		CRSWordValStr = 54;
}
