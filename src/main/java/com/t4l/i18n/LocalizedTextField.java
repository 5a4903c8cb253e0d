/*
 * Installs the text contextual menu in every constructor and keeps the tooltip as a
 * LocalizedString that updateLocale resolves again; the field's own text is not localized.
 */
package com.t4l.i18n;

import com.t4l.swing.TextContextualMenu;

import java.util.Locale;

import javax.swing.JTextField;
import javax.swing.text.Document;

/**
 * A text field with a contextual menu whose tooltip is a localized string.
 */
public class LocalizedTextField extends JTextField implements Localizable {
  private static final long serialVersionUID = 1L;
  
  LocalizedString localizedTooltip;

  public LocalizedTextField(){
    TextContextualMenu.install(this);
  }
  
  public LocalizedTextField(Document doc, String text, int columns){
    super(doc, text, columns);
    TextContextualMenu.install(this);
  }
  public LocalizedTextField(int columns){
    super(columns);
    TextContextualMenu.install(this);
  }
  public LocalizedTextField(String text, int columns){
    super(text, columns);
    TextContextualMenu.install(this);
  }
  public LocalizedTextField(String text){
    super(text);
    TextContextualMenu.install(this);
  }

  public void setToolTip(LocalizedString tooltip) {
    localizedTooltip=tooltip;
    updateLocale(null);
  }

  public void updateLocale(Locale l) {
    // Null stands for the default locale; with no localized tooltip the current tooltip text is
    // left as it is.
    if(l==null) l=Locale.getDefault();
    if(localizedTooltip!=null) {
      localizedTooltip.updateLocale(l);
      setToolTipText(localizedTooltip.getLocalizedText());
    }
  }
}
