package com.t4l.prefs.options;

/**
 * <code>UndoLimitOption</code> provides a drop down menu for display and
 * selection of a user's preferred maximum undo level.
 * 
 * See {@link ComboBoxOption} {@link PreferenceOption}
 * 
 */
public class UndoLimitOption extends ComboBoxOption {

    private static final String KEY = "actionManager.undoQueue.limit";
    private static final String LABEL_KEY = "prefsUndoLimitLabel";
    private static final String TOOLTIP_KEY = "prefsUndoLimitLabelTooltip";

    /**
     * The values are stored as strings. "Unlimited" is stored as the text of Long.MAX_VALUE, so
     * any reader must parse it as a long, not as an int.
     */
    private static final PreferenceOptionValue[] OPTION_VALUES = {
            new PreferenceOptionValue("5", "prefsUndoLimitLow"),
            new PreferenceOptionValue("50", "prefsUndoLimitMedium"),
            new PreferenceOptionValue("200", "prefsUndoLimitHigh"),
            new PreferenceOptionValue(String.valueOf(Long.MAX_VALUE), "prefsUndoLimitUnlimited")
    };

    /**
     * Index 1 selects "50".
     */
    private static final int DEFAULT_INDEX = 1; // medium is default

    public UndoLimitOption() {
        super(KEY, LABEL_KEY, TOOLTIP_KEY, OPTION_VALUES, DEFAULT_INDEX);
    }

}
