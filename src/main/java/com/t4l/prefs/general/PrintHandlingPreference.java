/*
 * A general-group preference named by the "prefsPrint" key, which passes BasicPreference an empty
 * options array.
 */
package com.t4l.prefs.general;

import com.t4l.prefs.PreferenceGroup;

public class PrintHandlingPreference extends BasicPreference {
	private static final String PRINT = "prefsPrint";
	private static final com.t4l.prefs.options.PreferenceOption[] options = new com.t4l.prefs.options.PreferenceOption[] {};

	public PrintHandlingPreference() {
		super(PRINT, options, PreferenceGroup.GENERAL_GROUP);
	}

}
