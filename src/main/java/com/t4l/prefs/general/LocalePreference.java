/*
 * Groups the language and print-units options under one general preference at the lowest priority.
 * The option objects are static, so every instance shares them.
 */
package com.t4l.prefs.general;

import com.t4l.prefs.Preference;
import com.t4l.prefs.PreferenceGroup;
import com.t4l.prefs.options.LanguageOption;
import com.t4l.prefs.options.PreferenceOption;
import com.t4l.prefs.options.PrintUnitsOption;

public class LocalePreference extends BasicPreference {

    private static final String LOCALE_PREFERENCE_NAME = "Preference.Locale";
    private static final LanguageOption languageOption = new LanguageOption();
    private static final PrintUnitsOption printUnitsOption = new PrintUnitsOption();
    private static final PreferenceOption[] options = new PreferenceOption[] {languageOption, printUnitsOption};

    public LocalePreference() {
        super(LOCALE_PREFERENCE_NAME, options, PreferenceGroup.GENERAL_GROUP, Preference.LOWEST_PRIORITY);
    }

    public boolean save() {
        boolean saved = printUnitsOption.save();
        // languageOption.save() runs before the &&, so both options always save; the result is
        // true only if both succeed.
        saved = languageOption.save() && saved;
        return saved;
    }

}
