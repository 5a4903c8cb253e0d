/*
 * Checkbox option for the boolean preference "show.transform.controls", defaulting to true, with
 * all behavior from BooleanOption.
 */
package com.t4l.prefs.options;

public class ShowScalingHandlesOption extends BooleanOption {
  private static final String LABEL_KEY = "prefsShowScalingHandlesLabel";
  private static final String TOOLTIP_KEY = "prefsShowScalingHandlesTooltip";
  private static final boolean DEFAULT_VALUE = true;
  
  public ShowScalingHandlesOption() {
    super("show.transform.controls", LABEL_KEY, TOOLTIP_KEY, DEFAULT_VALUE);
  }
}
