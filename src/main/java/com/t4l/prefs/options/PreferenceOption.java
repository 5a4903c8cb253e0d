/*
 * Base for one preference shown in the preferences UI. Subclasses supply the component, load,
 * save, the dirty check and text setup. This class holds the preference and text keys, a list of
 * change listeners and one Strings instance shared by all options. updatePreferenceLocale switches
 * that shared Strings to a new locale and refreshes this option's texts.
 */
package com.t4l.prefs.options;

import com.t4l.util.Strings;

import java.util.Locale;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public abstract class PreferenceOption {
  public abstract JComponent getComponent();
  public abstract boolean isDirty();
  public abstract void load();
  public abstract boolean save();
  protected abstract void initializeText();

  Vector changeListeners = new Vector();
  public void addChangeListener(ChangeListener listener) {
    // A listener that is already registered is not added again, so it is notified once per event.
    if (!changeListeners.contains(listener)) {
      changeListeners.add(listener);
    }
  }
  protected void fireChangeListeners(ChangeEvent evt) {
    for(int i = 0; i < changeListeners.size(); i++) {
      ((ChangeListener)changeListeners.get(i)).stateChanged(evt);
    }
  }
  
  protected PreferenceOption(String preferenceKey, String labelKey, String tooltipKey) {
    this.preferenceKey = preferenceKey;
    this.preferenceLabelKey = labelKey;
    this.preferenceTooltipKey = tooltipKey;
  }
  
  public void updatePreferenceLocale(Locale l) {
    strings.setLocale(l);
    initializeText();
  }
  
  /**
   * Static, so setting the locale through any one option changes it for every option.
   */
  protected static Strings strings = Strings.getDefaultStrings();
  
  protected String preferenceKey;
  protected String preferenceLabelKey;
  protected String preferenceTooltipKey;
}
