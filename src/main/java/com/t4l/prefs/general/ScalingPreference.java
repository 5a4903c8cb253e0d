/*
 * A BasicPreference in the display group, named by the key "prefsScalingName", whose only option
 * is a ShowScalingHandlesOption.
 */
package com.t4l.prefs.general;

import com.t4l.prefs.PreferenceGroup;
import com.t4l.prefs.options.PreferenceOption;
import com.t4l.prefs.options.ShowScalingHandlesOption;

/**
 * Preference for showing and hiding the scaling handles.
 *
 */
public class ScalingPreference extends BasicPreference {
	private static final String PREFERENCE_NAME="prefsScalingName";
	/**
	 * Static, so every instance passes the same option object to BasicPreference.
	 */
	private static final PreferenceOption[] options = {
													    new ShowScalingHandlesOption()
													  };

	public ScalingPreference(){
		super(PREFERENCE_NAME,options,PreferenceGroup.DISPLAY_GROUP);
	}
}
