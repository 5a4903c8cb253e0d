/*
 * Shows the text for its key in a titled border and, on updateLocale, sets the new locale on its
 * Strings and re-reads the title.
 */
package com.t4l.i18n;

import com.t4l.util.Strings;

import java.awt.LayoutManager;
import java.util.Locale;

import javax.swing.BorderFactory;
import javax.swing.border.TitledBorder;

/**
 * Accepts a strings and key representing a title, shown in a titled border.
 */
@SuppressWarnings("serial")
public class LocalizedTitledPanel extends LocalizedPanel {
  
  Strings strings;
  String key;
  
  public LocalizedTitledPanel(LayoutManager m, Strings strings, String key){
    super(m);
    this.strings=strings;
    this.key=key;
    init();
  }
  public void init(){
    setBorder(BorderFactory.createTitledBorder(strings.get(key)));
  }
  /**
   * Casts the border made in init, so replacing it with a border that is not a TitledBorder makes
   * this throw ClassCastException.
   */
  public void updateLocale(Locale l) {
    strings.setLocale(l);
    ((TitledBorder)getBorder()).setTitle(strings.get(key));    
  }
}
