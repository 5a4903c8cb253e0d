/*
 * Binds one boolean preference to a checkbox. load copies the value read from the roaming store
 * into the checkbox, passing defaultValue as the fallback argument. save writes the checkbox state
 * back, and isDirty compares the two. Every checkbox change is forwarded to the option's change
 * listeners.
 */
package com.t4l.prefs.options;

import com.t4l.prefs.PreferenceManager;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class BooleanOption extends PreferenceOption {
  public BooleanOption(String preferenceKey, String labelKey,
                       String tooltipKey, boolean defaultValue) {
    super(preferenceKey, labelKey, tooltipKey);
    this.defaultValue = defaultValue;
    // Called here rather than from the superclass constructor, because the checkbox field is only
    // initialized after super returns.
    initializeText();
  }
  
  protected void initializeText() {
    checkbox.setText(strings.getString(preferenceLabelKey));
    checkbox.setToolTipText(strings.getString(preferenceTooltipKey));
    checkbox.addChangeListener(new ChangeListener() {
      public void stateChanged(ChangeEvent evt) {
        fireChangeListeners(evt);
      }
    });
  }

  public JComponent getComponent() {
    return checkbox;
  }
  
  protected boolean getStoredValue() {
    return PreferenceManager.roaming.getBoolean(preferenceKey, defaultValue);
  }

  protected boolean setStoredValue(boolean newValue) {
    return PreferenceManager.roaming.setBoolean(preferenceKey, newValue);
  }

  public boolean isDirty() {
    // The store is read on every call, so a value written elsewhere after load also makes the
    // option dirty.
    return getStoredValue() != checkbox.isSelected();
  }
  
  public void load() {
    checkbox.setSelected(getStoredValue());
  }

  public boolean save() {
    return setStoredValue(checkbox.isSelected());
  }

  JCheckBox checkbox = new JCheckBox();
  boolean defaultValue;
}
