/*
 * Builds a low-priority general-group preference that holds one FileOption. The option is given
 * the parent window and the keys for the stored location, its two buttons, the field tip and the
 * dialog title.
 */
package com.t4l.prefs.general;

import com.t4l.prefs.Preference;
import com.t4l.prefs.PreferenceGroup;
import com.t4l.prefs.options.FileOption;
import com.t4l.prefs.options.PreferenceOption;

import java.awt.Window;

public class DefaultSaveLocationPreference extends BasicPreference {

	private static final String PREFERENCE_NAME = "Preference.DefaultSaveLocation";
	/**
	 * Public so other code can read the saved location under the same key that is passed to
	 * FileOption below.
	 */
	public static final String DEFAULT_SAVE_PREF_KEY = "DefaultSaveLocation";
	private static final String CHANGE_BUTTON_KEY = "Preference.DefaultSaveLocation.Change";
	private static final String DEFAULT_BUTTON_KEY = "Preference.DefaultSaveLocation.Default";
	private static final String FILE_FIELD_TIP_KEY = "Preference.DefaultSaveLocation.LocationTip";
	private static final String DIALOG_TITLE_KEY = "Preference.DefaultSaveLocation.DialogTitle";

	public DefaultSaveLocationPreference(Window parent) {
		super(PREFERENCE_NAME, new PreferenceOption[] { new FileOption(parent, DEFAULT_SAVE_PREF_KEY, CHANGE_BUTTON_KEY, DEFAULT_BUTTON_KEY, FILE_FIELD_TIP_KEY, DIALOG_TITLE_KEY) }, PreferenceGroup.GENERAL_GROUP, Preference.LOW_PRIORITY);
	}

}
