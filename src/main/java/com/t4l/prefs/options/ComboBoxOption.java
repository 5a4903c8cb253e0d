/*
 * Binds one string preference to a combo box of fixed choices. Each choice is a
 * PreferenceOptionValue whose value is stored and whose localized text is shown. load selects the
 * entry whose value equals the stored string, falling back to defaultIndex, and records that index
 * as the baseline. save writes the selected value and moves the baseline, and isDirty compares the
 * box against it.
 */
package com.t4l.prefs.options;

import com.t4l.prefs.PreferenceManager;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;

import org.apache.commons.lang.ObjectUtils;

public class ComboBoxOption extends PreferenceOption {
  public ComboBoxOption(String preferenceKey, String labelKey,
                        String tooltipKey,
                        PreferenceOptionValue[] optionValues,
                        int defaultIndex)
  {
    super(preferenceKey, labelKey, tooltipKey);
    this.optionValues = optionValues;
    this.defaultIndex = defaultIndex;

    initializeText();
  }

  protected void initializeText() {
    label.setText(strings.get(preferenceLabelKey));
    // The selection is captured before the items are rebuilt, so relabelling after a locale change
    // keeps the same entry selected. -1 means nothing was selected, as on the first call from the
    // constructor, and then nothing is restored.
    int selectedIndex = box.getSelectedIndex();
    box.removeAllItems();
    box.setToolTipText(strings.get(preferenceTooltipKey));
    for(int i = 0; i < optionValues.length; i++) {
      box.addItem(optionValues[i].localizedText.getLocalizedText());
    }
    if(selectedIndex != -1) {
      box.setSelectedIndex(selectedIndex);
    }
    box.revalidate();
  }

  public JComponent getComponent() {
    Box subpanel = new Box(BoxLayout.X_AXIS);
    subpanel.add(label);
    subpanel.add(Box.createHorizontalStrut(6));
    subpanel.add(box);
    return subpanel;
  }

  public boolean isDirty() {
    // A baseline of -1 means load has not run yet, so the option counts as dirty until it does.
    return ((initialSelectedIndex == -1) || (initialSelectedIndex != box.getSelectedIndex()));
  }

  public int getSelectedIndex() {
    return box.getSelectedIndex();
  }
  public Object getSelectedValue() {
    return optionValues[box.getSelectedIndex()].value;
  }
  public void setSelectedIndex(int index) {
    box.setSelectedIndex(index);
  }
  public void setSelectedValue(Object value) {
    for(int i = 0; i < optionValues.length; i++) {
      // ObjectUtils.equals treats two nulls as equal and null against a non-null as unequal. So a
      // null stored value matches no entry unless an entry's value is null.
      if(ObjectUtils.equals(value, optionValues[i].value)) {
        setSelectedIndex(i);
        return;
      }
    }
    // No entry matched, for example because the stored string was null or is not offered, so the
    // default entry is selected.
    setSelectedIndex(defaultIndex);
  }

  private String getStoredValue() {
    return PreferenceManager.roaming.getString(preferenceKey, null);
  }
  private boolean setStoredValue(Object storedValue) {
    // The cast expects every option value to be a String.
    return PreferenceManager.roaming.setString(preferenceKey, (String)storedValue);
  }
  
  public void load() {
    setSelectedValue(getStoredValue());
    initialSelectedIndex = box.getSelectedIndex();
  }

  public boolean save() {
    // The baseline is updated whether or not the store accepts the write.
    initialSelectedIndex = box.getSelectedIndex();
    return setStoredValue(getSelectedValue());
  }

  protected JComboBox box = new JComboBox();
  JLabel label = new JLabel();
  private final PreferenceOptionValue[] optionValues;
  /**
   * Index selected at the last load or save, or -1 until load first runs.
   */
  int initialSelectedIndex = -1;
  int defaultIndex;
}
