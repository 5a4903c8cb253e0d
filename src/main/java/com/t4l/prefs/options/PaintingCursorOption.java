/*
 * Combo box for the "cursors.key" preference with three entries storing the strings "0", "1" and
 * "2", each labelled from its own text key. The first entry is selected when the stored value
 * matches none of them.
 */
package com.t4l.prefs.options;

public class PaintingCursorOption extends ComboBoxOption {

  private static final String LABEL_KEY = "prefsPaintingCursorLabel";

  private static final String TOOLTIP_KEY = "prefsPaintingCursorTooltip";

  private static final PreferenceOptionValue[] OPTION_VALUES = new PreferenceOptionValue[] {
    new PreferenceOptionValue(String.valueOf(0), "prefsPaintingCursorStandard"),
    new PreferenceOptionValue(String.valueOf(1), "prefsPaintingCursorPrecise"),
    new PreferenceOptionValue(String.valueOf(2), "prefsPaintingCursorBrush")
  };

  private static final int DEFAULT_INDEX = 0;

  public PaintingCursorOption() {
    super("cursors.key", LABEL_KEY, TOOLTIP_KEY, OPTION_VALUES, DEFAULT_INDEX);
  }
}
