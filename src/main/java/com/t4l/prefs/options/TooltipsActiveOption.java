package com.t4l.prefs.options;

/**
 * TooltipsActiveOption provides a default checkbox option that enables or
 * disables the tooltips for the user as well as a boolean preference value for
 * {@link #TT_PREFERENCE_KEY}
 * 
 */
public class TooltipsActiveOption extends BooleanOption {

    /**
     * This field is public and not final, so code that reassigns it changes the key that later
     * instances read.
     */
    public static String TT_PREFERENCE_KEY = "tt.key";
    private static final String LABEL_KEY = "Preference.TooltipsCheckBox";
    private static final String TOOLTIP_KEY = "Preference.TooltipsCheckBoxTooltip";
    /**
     * Tooltips start on until the user disables them.
     */
    private static final boolean DEFAULT_VALUE = true;

    public TooltipsActiveOption() {
        super(TT_PREFERENCE_KEY, LABEL_KEY, TOOLTIP_KEY, DEFAULT_VALUE);
    }

}
