package com.t4l.prefs.options;

/**
 * Configures the talking interface to either be active for everything or only
 * the selection.
 */
public class TalkingInterfaceOption extends RadioButtonOption {

    /**
     * The third argument marks "selection" as the preselected choice. "everything" is the only
     * other value.
     */
    private static final PreferenceOptionValue[] values = {
            new PreferenceOptionValue("selection", "Preference.TalkingInterfaceSelection", true),
            new PreferenceOptionValue("everything", "Preference.TalkingInterfaceEverything") };

    /**
     * Default constructor for the option.
     */
    public TalkingInterfaceOption() {
        // This option passes no label or tooltip keys, only the preference key and its values.
        super("application.talking.interface", values);
    }
}
