/*
 * Binds one string preference to a vertical group of mutually exclusive radio buttons, one per
 * PreferenceOptionValue. load selects the button whose value equals the stored string, or else the
 * default entry. isDirty compares the stored string with the selected value, and save writes the
 * selected value. The default entry is the first value flagged defaultValue, or the first value
 * when none is flagged.
 */
package com.t4l.prefs.options;

import com.t4l.i18n.LocalizedRadioButton;
import com.t4l.prefs.PreferenceManager;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JRadioButton;

import org.apache.commons.lang.ObjectUtils;

public class RadioButtonOption extends PreferenceOption {
  private final PreferenceOptionValue[] optionValues;
  private final JRadioButton[] radioButtons;

  /**
   * Protected, so instances come from subclasses or package code, each passing its own value list.
   */
  protected RadioButtonOption(String preferenceKey,
                              PreferenceOptionValue[] optionValues)
  {
    super(preferenceKey, null, null);
    this.optionValues = optionValues;
    ButtonGroup bg = new ButtonGroup();
    radioButtons = new JRadioButton[optionValues.length];
    for(int i = 0; i < optionValues.length; i++) {
      // Entries built from a text key get a LocalizedRadioButton fed the shared strings; the
      // others take their localized text once, here.
      if(optionValues[i].textKey != null) {
        radioButtons[i] =
          new LocalizedRadioButton(strings, optionValues[i].textKey);
      } else {
        radioButtons[i] =
          new JRadioButton(optionValues[i].localizedText.getLocalizedText());
      }
      // The shared ButtonGroup keeps at most one button selected.
      bg.add(radioButtons[i]);
    }
  }

  public JComponent getComponent() {
    Box subpanel = new Box(BoxLayout.Y_AXIS);
    for(int i = 0; i < radioButtons.length; i++) {
      subpanel.add(radioButtons[i]);
    }

    return subpanel;
  }
  
  /**
   * Reading the selection can change it. With no button selected, the first entry flagged as
   * default is selected and returned; if none is flagged either, the result is null.
   */
  private Object getSelectedValue() {
    for(int i = 0; i < radioButtons.length; i++) {
      if(radioButtons[i].isSelected()) {
        return optionValues[i].value;
      }
    }
    // Find the default and select it.
    for(int i = 0; i < optionValues.length; i++) {
      if(optionValues[i].defaultValue) {
        radioButtons[i].setSelected(true);
        return optionValues[i].value;
      }
    }
    return null;
  }
  
  public void setSelectedValue(Object value) {
    for(int i = 0; i < optionValues.length; i++) {
      if(ObjectUtils.equals(value, optionValues[i].value)) {
        radioButtons[i].setSelected(true);
        return;
      }
    }
    // Retries with the default value, which equals one of the entries, so for a non-empty value
    // list this ends after one more call.
    setSelectedValue(getDefaultValue());
  }
  
  private String getStoredValue() {
    return PreferenceManager.roaming.getString(preferenceKey, null);
  }

  private boolean setStoredValue(Object storedValue) {
    return PreferenceManager.roaming.setString(preferenceKey, (String)storedValue);
  }
  private Object getDefaultValue() {
    for(int i = 0; i < optionValues.length; i++) {
      if(optionValues[i].defaultValue) {
        return optionValues[i].value;
      }
    }
    return optionValues[0].value;
  }
  
  /**
   * Empty: the button labels are set when the buttons are built in the constructor.
   */
  protected void initializeText() {
  }

  public boolean isDirty() {
    // A null stored value against any selected non-null value counts as dirty.
    return ! ObjectUtils.equals
      (getStoredValue(), getSelectedValue());
  }
  
  public void load() {
    setSelectedValue(getStoredValue());
  }

  public boolean save() {
    setStoredValue(getSelectedValue());
    // Returns false whatever the store write returned.
    return(false);
  }

  public void setEnabled(boolean b) {
    for(int i = 0; i < radioButtons.length; i++) {
      radioButtons[i].setEnabled(b);
    }
  }
}
