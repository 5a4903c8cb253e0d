package com.t4l.prefs.options;

/**
 * TalkingTooltipsOption provides a default checkbox option that enables or
 * disables the Talking tooltips for the user as well as a boolean preference
 * value for {@link #TI_PREFERENCE_KEY}
 * 
 */
public class TalkingTooltipsOption extends BooleanOption {

    /**
     * This field is public and not final, so code that reassigns it changes the key that later
     * instances read.
     */
    public static String TI_PREFERENCE_KEY = "ti.key";
    private static final String LABEL_KEY = "Preference.TalkingTooltipsCheckBox";
    private static final String TOOLTIP_KEY = "Preference.TalkingTooltipsCheckBoxTooltip";
    /**
     * Talking tooltips start off until the user enables them.
     */
    private static final boolean DEFAULT_VALUE = false;

    public TalkingTooltipsOption() {
        super(TI_PREFERENCE_KEY, LABEL_KEY, TOOLTIP_KEY, DEFAULT_VALUE);
    }

}
