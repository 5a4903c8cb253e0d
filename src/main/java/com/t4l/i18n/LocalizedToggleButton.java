/*
 * Holds the button text and tooltip as LocalizedString values and resolves both again in
 * updateLocale, passing the given locale on as it is. A tooltip is derived only from a Basic text,
 * by looking up its key plus "Tip".
 */
package com.t4l.i18n;

import com.t4l.util.Strings;

import java.util.Locale;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JToggleButton;

/**
 * A toggle button whose text and tooltip are localized strings; a
 * "&lt;key&gt;Tip" string, if present, becomes the tooltip.
 */
@SuppressWarnings("serial")
public class LocalizedToggleButton extends JToggleButton implements Localizable {


  LocalizedString localizedString;
  LocalizedString localizedTooltip;

  public LocalizedToggleButton(Strings strings, String key){
    this(new LocalizedString.Basic(key), null);
  }
  public LocalizedToggleButton(String key){
    this(new LocalizedString.Basic(key));
  }
  /**
   * The action supplies the initial text; the key's text replaces it only once updateLocale is
   * called.
   */
  public LocalizedToggleButton(Action action, String key){
    super(action);
    localizedString=new LocalizedString.Basic(key);
    updateTooltip(localizedString);
  }
  public LocalizedToggleButton(LocalizedString s, Icon i){
    super((s==null ? null : s.getLocalizedText()), i);
    localizedString=s;
    updateTooltip(localizedString);
  }
  public LocalizedToggleButton(LocalizedString s){
    this(s, null);
  }
  public LocalizedToggleButton(Icon i){
    this(null, i);
  }
  public void setToolTipText(LocalizedString tooltip) {
    localizedTooltip=tooltip;
    if(tooltip!=null) super.setToolTipText(tooltip.getLocalizedText());
  }
  /**
   * Leaves the tooltip unchanged; the two-argument form with true derives one from the new text.
   */
  public void setText(LocalizedString newText){
    setText(newText, false);
  }
  public void setText(LocalizedString newText, boolean updateTooltip) {
    localizedString=newText;
    if(newText!=null){
      super.setText(newText.getLocalizedText());
    }
    if(updateTooltip) updateTooltip(newText);
  }
  private void updateTooltip(LocalizedString localizedString){
    if(localizedString instanceof LocalizedString.Basic){
      String key=((LocalizedString.Basic)localizedString).getKey();
      String tipKey=key+"Tip";
      LocalizedString.Basic tooltipKey=new LocalizedString.Basic(tipKey);
      // Requires a non-empty value that differs from the tip key itself, since Basic returns the
      // key when no entry exists; otherwise any existing tooltip stays.
      if(tooltipKey.getLocalizedText()!=null && tooltipKey.getLocalizedText().length()>0 
          && !tooltipKey.getLocalizedText().equals(tipKey)) setToolTipText(tooltipKey);
    }
  }
  public void updateLocale(Locale l) {
    if(localizedString!=null){
      localizedString.updateLocale(l);
      // Calls the inherited String setText, so localizedString is kept as is.
      setText(localizedString.getLocalizedText());
    }
    if(localizedTooltip!=null) {
      localizedTooltip.updateLocale(l);
      setToolTipText(localizedTooltip.getLocalizedText());
    }
  }
}
