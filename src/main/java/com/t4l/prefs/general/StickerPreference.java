/*
 * Registers a display-group preference page holding one sticker size option. The array is static,
 * so every instance shares the same StickerSizeOption object.
 */
package com.t4l.prefs.general;

import com.t4l.prefs.PreferenceGroup;
import com.t4l.prefs.options.PreferenceOption;
import com.t4l.prefs.options.StickerSizeOption;

public class StickerPreference extends BasicPreference
{
    private static final String PREFERENCE_NAME = "prefsStickerName";

    private static final PreferenceOption[] options = new PreferenceOption[]
                                                                          { new StickerSizeOption() };

    public StickerPreference()
    {
        super(PREFERENCE_NAME, options, PreferenceGroup.DISPLAY_GROUP);
    }
}
