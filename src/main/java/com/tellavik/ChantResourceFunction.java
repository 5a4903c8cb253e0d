/*
 * Codes 0 through 21 for the action a scripted control performs.
 */
package com.tellavik;

/**
 * CRFNone is 0, so a JCTArg made with its no-argument constructor reads back CRFNone from
 * getChantResourceFunction. Its fields keep Java's zero default.
 */
public class ChantResourceFunction {
	// ---[ Chant Resource Function ]--------------------------------------------------------------
	// Provided as a substitute for the enumerated ChantResourceFunction type.
	// --------------------------------------------------------------------------------------------

	public static final int CRFNone = 0,
		CRFAppendText = 1,
		CRFClickButton = 2,
		CRFClickLink = 3,
		CRFDropdownMenu = 4,
		CRFKeyInput = 5,
		CRFKeyInputAlt = 6,
		CRFKeyInputCtrl = 7,
		CRFKeyInputShift = 8,
		CRFMouseLeftClick = 9,
		CRFMouseMiddleClick = 10,
		CRFMouseRightClick = 11,
		CRFPlayAudioFile = 12,
		CRFPopupMenu = 13,
		CRFScrollH = 14,
		CRFScrollV = 15,
		CRFSelectComboBoxItem = 16,
		CRFSelectListBoxItem = 17,
		CRFSelectMenuItem = 18,
		CRFSelectSystemMenuItem = 19,
		CRFSetFocus = 20,
		CRFSynthesizeText = 21;
}
