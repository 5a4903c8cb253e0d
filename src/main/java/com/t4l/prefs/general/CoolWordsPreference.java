/*
 * Declares the display-group preference whose only option is an EraseImageAfterCoolWordOption,
 * handed to BasicPreference with a fixed name key.
 */
package com.t4l.prefs.general;

import com.t4l.prefs.PreferenceGroup;
import com.t4l.prefs.options.EraseImageAfterCoolWordOption;
import com.t4l.prefs.options.PreferenceOption;

public class CoolWordsPreference extends BasicPreference {

	private static final String PREFERENCE_NAME = "prefsCoolWordsName";
	private static final PreferenceOption[] options = new PreferenceOption[] { new EraseImageAfterCoolWordOption() };

	public CoolWordsPreference() {
		super(PREFERENCE_NAME, options, PreferenceGroup.DISPLAY_GROUP);
	}

}
