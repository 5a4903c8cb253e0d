/*
 * Checkbox option for the boolean preference under PREFERENCE_FILE_KEY, defaulting to true;
 * storing, loading and saving all come from BooleanOption.
 */
package com.t4l.prefs.options;

public class EraseImageAfterCoolWordOption extends BooleanOption {
  private static final String PREFERENCE_FILE_KEY = "pixie.clearMainImageAfterMakingCoolWord";
  private static final String LABEL_KEY = "prefsEraseImageAfterCoolWordLabel";
  private static final String TOOLTIP_KEY = "prefsEraseImageAfterCoolWordTooltip";
  private static final boolean DEFAULT_VALUE = true;

  public EraseImageAfterCoolWordOption() {
    super(PREFERENCE_FILE_KEY, LABEL_KEY, TOOLTIP_KEY, DEFAULT_VALUE);
  }
}
