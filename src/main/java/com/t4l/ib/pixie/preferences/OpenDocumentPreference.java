/*
 * Defines a low-priority general preference that offers three stored values, page editing,
 * painting and stickers, in a combo box under a single key. Each option's label resource key is
 * the preference name followed by ".options." and the value. The combo's final argument and
 * getDefaultOption both depend on Pixie.isHE(). When it is true they give index 1 and "painting",
 * otherwise index 0 and "pageEditing", so the two stay consistent.
 */
package com.t4l.ib.pixie.preferences;

import com.t4l.ib.pixie.Pixie;
import com.t4l.prefs.Preference;
import com.t4l.prefs.PreferenceGroup;
import com.t4l.prefs.general.BasicPreference;
import com.t4l.prefs.options.ComboBoxOption;
import com.t4l.prefs.options.PreferenceOption;
import com.t4l.prefs.options.PreferenceOptionValue;

public class OpenDocumentPreference extends BasicPreference {

    /**
     * Stored option values; each one also forms the last part of its option's label resource key.
     */
    public static final String PREFERENCE_PAGE_EDITING_VALUE = "pageEditing";

    public static final String PREFERENCE_PAINTING_VALUE = "painting";

    public static final String PREFERENCE_STICKERS_VALUE = "stickers";

    /**
     * Key under which the chosen value is stored; it is also handed to the combo box as the option
     * key.
     */
    public static final String PREFERENCE_KEY = "Preference.OpenDocument.options";

    private static final String PREFERENCE_NAME = "Preference.OpenDocument";

    /**
     * Built once when the class initialises, so Pixie.isHE() is read at that moment. The array
     * order fixes the combo indices: pageEditing 0, painting 1, stickers 2.
     */
    private static final PreferenceOption[] options = {
            new ComboBoxOption(
                    PREFERENCE_KEY,
                    PREFERENCE_NAME + ".label",
                    PREFERENCE_NAME + ".tooltip",
                    new PreferenceOptionValue[] {
                            new PreferenceOptionValue(PREFERENCE_PAGE_EDITING_VALUE,
                                    PREFERENCE_NAME
                            + ".options"
                            + "."
                            + PREFERENCE_PAGE_EDITING_VALUE),
                    new PreferenceOptionValue(PREFERENCE_PAINTING_VALUE,
                            PREFERENCE_NAME + ".options"
                                    + "."
                                    + PREFERENCE_PAINTING_VALUE),
                    new PreferenceOptionValue(PREFERENCE_STICKERS_VALUE,
                            PREFERENCE_NAME + ".options"
                                    + "."
                                    + PREFERENCE_STICKERS_VALUE) },
                    (Pixie.isHE()?1:0)) };

    public OpenDocumentPreference() {
        super(PREFERENCE_NAME, options, PreferenceGroup.GENERAL_GROUP,
                Preference.LOW_PRIORITY);
    }
    
    /**
     * Returns the value at the same index the combo selects from Pixie.isHE(), so both places must
     * change together.
     */
    public static String getDefaultOption() {
        if (Pixie.isHE()) {
            return PREFERENCE_PAINTING_VALUE;
        }
        else {
            return PREFERENCE_PAGE_EDITING_VALUE;
        }
    }

}
