/*
 * A general-group preference holding only the undo limit option, registered at low priority
 * through BasicPreference.
 */
package com.t4l.prefs.general;

import com.t4l.prefs.Preference;
import com.t4l.prefs.PreferenceGroup;

public class PerformancePreference extends BasicPreference {
	private static final String PREFERENCE_NAME = "Preference.Performance";
	/**
	 * Static, so the undo limit option object is shared by every instance.
	 */
	private static final com.t4l.prefs.options.PreferenceOption[] options = new com.t4l.prefs.options.PreferenceOption[] {
		new com.t4l.prefs.options.UndoLimitOption()
	};
	
	public PerformancePreference() {
		super(PREFERENCE_NAME, options, PreferenceGroup.GENERAL_GROUP, Preference.LOW_PRIORITY);
	}

}
