/*
 * Combo box for the preference under PREF_PRINT_UNIT_KEY, storing "inch" or "cm" with labels read
 * from the PrintPageDialog text keys. "inch" is selected when the stored value matches neither.
 */
package com.t4l.prefs.options;

public class PrintUnitsOption extends ComboBoxOption {
  public static final String PREF_PRINT_UNIT_KEY = "prefPrintUnit";

  private static final String LABEL_KEY = "prefsPrintUnitsLabel";

  private static final String TOOLTIP_KEY = "prefsPrintUnitsLabelTooltip";

  private static final PreferenceOptionValue[] OPTION_VALUES = new PreferenceOptionValue[] {
    new PreferenceOptionValue("inch", "PrintPageDialog.InchUnit"),
    new PreferenceOptionValue("cm", "PrintPageDialog.CentimeterUnit")
  };

  private static final int DEFAULT_INDEX = 0;

  public PrintUnitsOption() {
    super(PREF_PRINT_UNIT_KEY, LABEL_KEY, TOOLTIP_KEY, OPTION_VALUES, DEFAULT_INDEX);
  }
}
