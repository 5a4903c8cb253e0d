/*
 * Combo box for the preference under KEY, choosing between the stored values "MP4" and "MOV", each
 * labelled from its own text key. "MP4" is selected when the stored value matches neither.
 */
package com.t4l.prefs.options;

public class PresentationVideoFormatOption extends ComboBoxOption {
  public static final String KEY = "Presentation.Format";

  private static final String LABEL_KEY = "prefsPresentationVideoFormatLabel";
  private static final String TOOLTIP_KEY = "prefsPresentationVideoFormatTooltip";
  private static final PreferenceOptionValue[] OPTION_VALUES = new PreferenceOptionValue[] {
    new PreferenceOptionValue("MP4", "prefsPresentationVideoFormatM4V"),
    new PreferenceOptionValue("MOV", "prefsPresentationVideoFormatMOV"),
  };
  private static final int DEFAULT_INDEX = 0;

  public PresentationVideoFormatOption() {
    super(KEY, LABEL_KEY, TOOLTIP_KEY, OPTION_VALUES, DEFAULT_INDEX);
  }
}
