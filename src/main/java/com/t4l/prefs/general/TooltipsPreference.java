/*
 * Offers a low-priority accessibility page for tooltips in two forms. The no-argument constructor
 * shows only the tooltips-active option, and the boolean constructor also includes the
 * talking-tooltips option.
 */
package com.t4l.prefs.general;

import com.t4l.prefs.Preference;
import com.t4l.prefs.PreferenceGroup;
import com.t4l.prefs.options.PreferenceOption;
import com.t4l.prefs.options.TalkingTooltipsOption;
import com.t4l.prefs.options.TooltipsActiveOption;

public class TooltipsPreference extends BasicPreference
{
    private static final String TOOLTIPS_PREFERENCE_NAME = "Preference.Tooltips";

    private static final PreferenceOption[] options = new PreferenceOption[]
                                                                           {
                                                                             new TooltipsActiveOption(),
                                                                             new TalkingTooltipsOption() };

    /**
     * Holds its own TooltipsActiveOption instance, separate from the one in options. Both arrays
     * are static and shared across all instances.
     */
    private static final PreferenceOption[] minoptions = new PreferenceOption[]
    { new TooltipsActiveOption() };

    public TooltipsPreference()
    {
        super(TOOLTIPS_PREFERENCE_NAME, minoptions, PreferenceGroup.ACCESSIBILITY_GROUP, Preference.LOW_PRIORITY);
    }
    
    public TooltipsPreference(boolean includeTTSOption)
    {
        super(TOOLTIPS_PREFERENCE_NAME, options, PreferenceGroup.ACCESSIBILITY_GROUP, Preference.LOW_PRIORITY);
    }

}
