/*
 * Combo box of language choices stored under "locale.key". Unlike its parent, it judges dirtiness
 * against the JVM's current default locale and applies a changed choice program-wide. save stores
 * the choice through ComboBoxOption, maps the value to a Locale and passes that to
 * Localization.updateAll.
 */
package com.t4l.prefs.options;

import com.t4l.i18n.Localization;
import com.t4l.util.Strings;

import java.util.Locale;

public class LanguageOption extends ComboBoxOption {
  private static final String LABEL_KEY = "prefsLanguageLabel";
  private static final String TOOLTIP_KEY = "prefsLanguageLabelTooltip";
  private static final PreferenceOptionValue[] OPTION_VALUES = new PreferenceOptionValue[] {
    new PreferenceOptionValue("default", "prefsLanguageDefault"),
    new PreferenceOptionValue("en_GB", "prefsLanguageOptionEnUk"),
    new PreferenceOptionValue("en_CA", "prefsLanguageOptionEnCa"),
    new PreferenceOptionValue("en", "prefsLanguageOptionEnUs"),
    new PreferenceOptionValue("es", "prefsLanguageOptionSp"),
    new PreferenceOptionValue("fr", "prefsLanguageOptionFr")
  };
  private static final int DEFAULT_INDEX = 0;

  public LanguageOption() {
    super("locale.key", LABEL_KEY, TOOLTIP_KEY, OPTION_VALUES, DEFAULT_INDEX);
  }
  
  public boolean save() {
    // When the selection already matches the default locale, both the store write and the locale
    // update are skipped; the method returns true either way.
    if(isDirty()) {
      super.save();
      String value = (String)getSelectedValue();
      Locale l;
      
      // "default", "en_GB" and "fr" map to fixed locales; any other value, such as "es" or
      // "en_CA", goes through Localization.createLocale.
      if(value.equals("default")) {
        l = Strings.DEFAULT_JVM_LOCALE;
      } else if(value.equals("en_GB")) {
        l = Locale.UK;
      } else if(value.equals("fr")) {
        l = Locale.FRENCH;
      } else {
        l = Localization.createLocale(value);
      }
      Localization.updateAll(l);
    }
    return(true);
  }
  
  public boolean isDirty() {
    String value = (String)getSelectedValue();
    Locale l;
    if(value.equals("default")) {
      l = Strings.DEFAULT_JVM_LOCALE;
    } else if(value.equals("en_GB")) {
      l = Locale.UK;
    } else if(value.equals("fr")) {
      l = Locale.FRENCH;
    } else {
      l = new Locale(value);
    }
    // The option is dirty whenever the chosen locale differs from Locale.getDefault, whatever
    // value is stored.
    Locale d = Locale.getDefault();
    return(! d.equals(l));
  }
}
