/*
 * Combo box for the "share.application" preference with two entries, each storing its own
 * "share.application."-prefixed string. The first entry is selected when the stored value matches
 * neither; everything else comes from ComboBoxOption.
 */
package com.t4l.prefs.options;

public class ShareApplicationOption extends ComboBoxOption {
  private static final String LABEL_KEY = "prefsShareApplicationLabel";
  private static final String TOOLTIP_KEY = "prefsShareApplicationLabelTooltip";
  private static final PreferenceOptionValue[] OPTION_VALUES = new PreferenceOptionValue[] {
    new PreferenceOptionValue("share.application.webblender",
                              "prefsShareApplicationUseWebBlender"),
    new PreferenceOptionValue("share.application.share",
                              "prefsShareApplicationUseShare")
  };
  private static final int DEFAULT_INDEX = 0;

  public ShareApplicationOption() {
    super("share.application", LABEL_KEY, TOOLTIP_KEY, OPTION_VALUES, DEFAULT_INDEX);
  }
}
