package com.t4l.prefs.options;

/**
 * <code>VideoConversionOption</code> provides a drop down menu for choosing
 * whether incoming videos are converted only for MP4 or for all formats.
 * 
 */
public class VideoConversionOption extends ComboBoxOption {

    public static final String KEY = "Incoming.Video.Conversion";
    /**
     * MP4 and ALL are public so readers of KEY can compare against the stored values.
     */
    public static final String MP4 = "MP4";
    public static final String ALL = "All";

    private static final String LABEL_KEY = "prefsVideoConversionLabel";
    private static final String TOOLTIP_KEY = "prefsVideoConversionTooltip";

    private static final PreferenceOptionValue[] OPTION_VALUES = {
            new PreferenceOptionValue(MP4, "prefsVideoConversionMP4"), 
            new PreferenceOptionValue(ALL, "prefsVideoConversionAll") };

    /**
     * Index 0 makes MP4-only conversion the default.
     */
    private static final int DEFAULT_INDEX = 0;

    public VideoConversionOption() {
        super(KEY, LABEL_KEY, TOOLTIP_KEY, OPTION_VALUES, DEFAULT_INDEX);
    }

}
