/*
 * Declares the blinking-cursor text-selection option as a low-priority page in the text group. It
 * also gives other code a static way to read the stored value.
 */
package com.t4l.prefs.general;

import com.t4l.prefs.Preference;
import com.t4l.prefs.PreferenceGroup;
import com.t4l.prefs.PreferenceManager;
import com.t4l.prefs.options.BooleanOption;
import com.t4l.prefs.options.PreferenceOption;

public class TextSelectionPreference extends BasicPreference
{
    private static final String TEXT_SELECTION_PREFERENCE_NAME = "Preference.textSelection";
    public static final String PREFERENCE_KEY = "TextSelectionPreference";
    public static boolean DEFAULT_VALUE = true;

    /**
     * Returns DEFAULT_VALUE when PreferenceManager.roaming is not yet set. Otherwise returns the
     * boolean stored under PREFERENCE_KEY, the same key the page's BooleanOption is bound to.
     */
    public static boolean get(){
        if(PreferenceManager.roaming == null){
            return DEFAULT_VALUE;
        }else{
            return PreferenceManager.roaming.getBoolean(PREFERENCE_KEY, DEFAULT_VALUE);
        }
    }
    
    public TextSelectionPreference()
    {
        super(TEXT_SELECTION_PREFERENCE_NAME, 
        		new PreferenceOption[] { new BooleanOption(
        		PREFERENCE_KEY,
        	    "Preference.textSelection.applyBlinkingCursorCheckbox",
                "Preference.textSelection.applyBlinkingCursorCheckboxTip", true
             ) }, PreferenceGroup.TEXT_GROUP, Preference.LOW_PRIORITY);
    }

}
