/*
 * Pairs a value to store with the text that labels it in a choice list, plus a flag that marks a
 * default entry. The constructors that take a text key wrap it in LocalizedString.Basic and keep
 * the key. The constructors that take a LocalizedString leave textKey null, which
 * RadioButtonOption checks to decide how to label its button.
 */
package com.t4l.prefs.options;

import com.t4l.i18n.LocalizedString;

public class PreferenceOptionValue {
  public Object value;
  public LocalizedString localizedText;
  public String textKey;
  // specifies whether or not this value is a default one.  this value may
  // only apply to certain types of options.
  public boolean defaultValue = false;

  public PreferenceOptionValue(Object value, String textKey) {
    this.localizedText = new LocalizedString.Basic(textKey);
    this.textKey = textKey;
    this.value = value;
  }

  public PreferenceOptionValue(Object value, String textKey,
                               boolean defaultValue)
  {
    this.localizedText = new LocalizedString.Basic(textKey);
    this.textKey = textKey;
    this.value = value;
    this.defaultValue = defaultValue;
  }

  public PreferenceOptionValue(Object value, LocalizedString localizedText,
                               boolean defaultValue)
  {
    this.value = value;
    this.localizedText = localizedText;
    this.defaultValue = defaultValue;
  }
  
  public PreferenceOptionValue(Object value, LocalizedString localizedText) {
    this.value = value;
    this.localizedText = localizedText;
  }

  public String toString() {
    // The text is read from localizedText on each call, so it follows that object's current
    // localization.
    return localizedText.getLocalizedText();
  }
}
