/*
 * A BasicPreference in the general group, named by the key "prefsShareApplicationName", whose only
 * option is a ShareApplicationOption.
 */
package com.t4l.prefs.general;

import com.t4l.prefs.PreferenceGroup;
import com.t4l.prefs.options.PreferenceOption;
import com.t4l.prefs.options.ShareApplicationOption;

import javax.swing.JPanel;

/**
 * Preference pane that holds the share application option.
 *
 */
public class ShareApplicationPreference extends BasicPreference{
	private static final String SHARE_PREFERENCE_NAME = "prefsShareApplicationName";

	/**
	 * Static, so every instance shares this one option object.
	 */
	private static final PreferenceOption[] options = {
														new ShareApplicationOption()
	};

	JPanel panel;

    public ShareApplicationPreference(){
    	super(SHARE_PREFERENCE_NAME,options,PreferenceGroup.GENERAL_GROUP);
    }
}
