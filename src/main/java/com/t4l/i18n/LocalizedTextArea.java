/*
 * Keeps the text as an array of LocalizedString parts and rebuilds the Swing text by joining them
 * whenever the locale is updated; every setter ends with updateLocale(null), which means the
 * default locale. The tooltip is likewise held as a LocalizedString and re-read on each update.
 * setText and append also derive a tooltip from the first part when it is a Basic whose key plus
 * "Tip" has an entry.
 */
package com.t4l.i18n;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

import javax.swing.JTextArea;

/**
 * A text area whose text is built from localized strings and refreshed
 * when the locale changes.
 */
public class LocalizedTextArea extends JTextArea implements Localizable {
  private static final long serialVersionUID = 1L;
  
  LocalizedString[] localizedStrings;
  LocalizedString   localizedToolTip;

  public LocalizedTextArea(){
  }
  public LocalizedTextArea(String key){
    this(new LocalizedString.Basic(key));
  }
  public LocalizedTextArea(int rows, int cols){
    super(rows, cols);
  }
  public LocalizedTextArea(String key, int rows, int cols){
    this(new LocalizedString.Basic(key), rows, cols);
  }
  public LocalizedTextArea(LocalizedString s, int rows, int cols){
    super(s.getLocalizedText(), rows, cols);
    setText(s);
  }
  public LocalizedTextArea(LocalizedString s){
    super(s==null ? "" : s.getLocalizedText()); 
    if(s==null) this.localizedStrings=new LocalizedString[0];
    else this.localizedStrings=new LocalizedString[]{s};
  }
  
  /**
   * Returns one slot per part, holding the key for Basic parts and null for any other kind, so
   * callers must handle null entries.
   */
  public String[] getKeys() {
    if(localizedStrings==null) return null;
    String[] keys=new String[localizedStrings.length];
    for(int i=0; i<localizedStrings.length; i++){
      LocalizedString localizedString=localizedStrings[i];
      if(localizedString instanceof LocalizedString.Basic){
        LocalizedString.Basic b=(LocalizedString.Basic)localizedString;
        keys[i]=b.key;
      }            
    }
    return keys;
  }
  /**
   * Sets the text; if a "&lt;key&gt;Tip" string exists for the first key,
   * it becomes the tooltip.
   */
  public void setText(LocalizedString newText) {
    localizedStrings=new LocalizedString[]{newText};
    
    // For key "save" the tooltip key is "saveTip"; since Basic falls back to its key, text equal
    // to "saveTip" means no entry exists and the tooltip is left unchanged.
    String key=getKeys()[0];
    if(key!=null){
      String tipKey=key+"Tip";
      LocalizedString tip=new LocalizedString.Basic(tipKey);
      if(!tipKey.equals(tip.getLocalizedText())) setToolTip(tip);
    }
    updateLocale(null);
  }
  
  public void setText(LocalizedString[] newTexts) {
    localizedStrings=newTexts;
    
    // An empty array has no first key, so no tooltip is looked up.
    String key=newTexts.length>0 ? getKeys()[0] : null;
    if(key!=null){
      String tipKey=key+"Tip";
      LocalizedString tip=new LocalizedString.Basic(tipKey);
      if(!tipKey.equals(tip.getLocalizedText())) setToolTip(tip);
    }
    updateLocale(null);
  }
  
  public void append(LocalizedString newText){
    ArrayList<LocalizedString> lStrings=localizedStrings==null ? new ArrayList<LocalizedString>() : new ArrayList<LocalizedString>(Arrays.asList(localizedStrings));
    lStrings.add(newText);
    localizedStrings=lStrings.toArray(new LocalizedString[lStrings.size()]);

    // The tooltip still comes from the first part, not from the part just appended.
    String key=getKeys()[0];
    if(key!=null){
      String tipKey=key+"Tip";
      LocalizedString tip=new LocalizedString.Basic(tipKey);
      if(!tipKey.equals(tip.getLocalizedText())) setToolTip(tip);
    }
    updateLocale(null);
  }
  
  public void setToolTip(LocalizedString newTip) {
    localizedToolTip=newTip;
    updateLocale(null);
  }
  public void updateLocale(Locale l) {
    if(l==null) l=Locale.getDefault();
    updateText(l);
    updateToolTip(l);
  }
  private void updateText(Locale l){
    if(localizedStrings!=null){
      String text="";
      for(LocalizedString localizedString: localizedStrings){
        if(localizedString!=null){
          localizedString.updateLocale(l);
          text+=localizedString.getLocalizedText();
        }
      }
      // Resolves to JTextArea's String overload, so it sets the displayed text without replacing
      // localizedStrings.
      setText(text);
    }
  }
  private void updateToolTip(Locale l){
    if(localizedToolTip!=null){
      localizedToolTip.updateLocale(l);
      setToolTipText(localizedToolTip.getLocalizedText());
    } else {
      // Clears any earlier tooltip text when no localized tooltip is held.
      setToolTipText("");
    }
  }
}
