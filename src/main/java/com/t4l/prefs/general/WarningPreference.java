/*
 * Defines a warning preference on the General tab that holds one boolean option, off by default,
 * for whatever preference key, label and tip it is given. The constants supply the key, label and
 * tip sets for page-deletion warnings in Share and Frames.
 */
package com.t4l.prefs.general;

import com.t4l.prefs.Preference;
import com.t4l.prefs.PreferenceGroup;
import com.t4l.prefs.options.BooleanOption;
import com.t4l.prefs.options.PreferenceOption;

public class WarningPreference extends BasicPreference {

	/**
	 * Name of the preference category for warning preferences on the General tab
	 */
	private static final String DRAWING_SHAPE_PREFERENCE_NAME = "Preference.warnings";

	/**
	 * Preference key for warning user before deleting a page
	 */
	public static final String SHARE_DELETE_PAGE_PREF = "Share.warnUserBeforeDeletingPage";
	public static final String SHARE_DELETE_PAGE_LABEL = "Share.warnUserBeforeDeletingPageLabel";
	public static final String SHARE_DELETE_PAGE_TIP = "Share.warnUserBeforeDeletingPageTip";

	public static final String FRAMES_DELETE_PAGE_PREF = "Frames.warnUserBeforeDeletingPage";
	public static final String FRAMES_DELETE_PAGE_LABEL = "Frames.warnUserBeforeDeletingPageLabel";
	public static final String FRAMES_DELETE_PAGE_TIP = "Frames.warnUserBeforeDeletingPageTip";

	/**
	 * Every instance shares the same category name, group and low priority, so instances differ
	 * only in their option.
	 */
	public WarningPreference(String prefKey, String labelStringKey, String tipStringKey) {
		super(DRAWING_SHAPE_PREFERENCE_NAME, new PreferenceOption[] { new BooleanOption(prefKey, labelStringKey,
		    tipStringKey, false) }, PreferenceGroup.GENERAL_GROUP, Preference.LOW_PRIORITY);
	}

}
