package com.t4l.prefs.options;

/**
 * TalkToolbarOption provides a default checkbox option that enables or disables
 * the TalkToolbar as well as a boolean preference value for
 * "application.talk.toolbar"
 * 
 */
public class TalkToolbarOption extends BooleanOption {

    private static final String LABEL_KEY = "Preference.TalkToolbarCheckBox";
    private static final String TOOLTIP_KEY = "Preference.TalkToolbarCheckBoxTooltip";
    /**
     * The toolbar starts enabled until the user clears the checkbox.
     */
    private static final boolean DEFAULT_VALUE = true;

    public TalkToolbarOption() {
        // The preference key "application.talk.toolbar" is passed straight through to
        // BooleanOption.
        super("application.talk.toolbar", LABEL_KEY, TOOLTIP_KEY, DEFAULT_VALUE);
    }

}
