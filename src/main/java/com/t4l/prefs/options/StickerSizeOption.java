package com.t4l.prefs.options;

/**
 * 
 * <code>StickerSize</code> provides a drop down menu for display and selection
 * of a user's preferred baseline sticker size.
 * 
 * See {@link ComboBoxOption} {@link PreferenceOption}
 * 
 */
public class StickerSizeOption extends ComboBoxOption {

    private static final String LABEL_KEY = "prefsStickerSizeLabel";
    private static final String TOOLTIP_KEY = "prefsStickerSizeTooltip";

    /**
     * Each entry pairs a stored value with a display key. The stored values are 4, 1, 2, 3, so a
     * larger number does not mean a larger sticker.
     */
    private static final PreferenceOptionValue[] OPTION_VALUES = {
            new PreferenceOptionValue(String.valueOf(4), "prefsStickerSizeSuper"),
            new PreferenceOptionValue(String.valueOf(1), "prefsStickerSizeLarge"),
            new PreferenceOptionValue(String.valueOf(2), "prefsStickerSizeMedium"),
            new PreferenceOptionValue(String.valueOf(3), "prefsStickerSizeSmall")
    };

    /**
     * Index 2 points at the entry stored as "2", which is the medium size.
     */
    private static final int DEFAULT_INDEX = 2; // medium is default

    public StickerSizeOption() {
        // The selected value is saved under "image.scaling.saved".
        super("image.scaling.saved", LABEL_KEY, TOOLTIP_KEY, OPTION_VALUES, DEFAULT_INDEX);
    }

}
