/*
 * A display-group preference that wraps one painting cursor option, handing the name key and
 * options array to BasicPreference.
 */
package com.t4l.prefs.general;

import com.t4l.prefs.PreferenceGroup;

public class PaintingPreference extends BasicPreference {

	private static final String PREFERENCE_NAME = "prefsPaintingName";
	/**
	 * Static, so every instance shares the same option object.
	 */
	private static final com.t4l.prefs.options.PreferenceOption[] options = new com.t4l.prefs.options.PreferenceOption[] {new com.t4l.prefs.options.PaintingCursorOption()};
    
	public PaintingPreference() {
		super(PREFERENCE_NAME, options, PreferenceGroup.DISPLAY_GROUP);
	}
	
}
