/*
 * Stores each tab's title and tooltip as keys and translates them through its Strings whenever
 * Swing reads them. addTab records in tabsHash which localized title came from which key, so
 * getTitleAt and updateLocale can recover the key from a title already translated. updateLocale
 * switches the locale of the held Strings, which is the shared default one when the no-argument
 * constructor is used.
 */
package com.t4l.i18n;

import com.t4l.swing.RepaintableTabbedPane;
import com.t4l.util.Strings;

import java.awt.Component;
import java.awt.event.MouseEvent;
import java.util.Hashtable;
import java.util.Locale;

import javax.swing.plaf.TabbedPaneUI;

/**
 * A tabbed pane whose tab titles and tooltips are treated as keys and
 * looked up in its strings.
 */
@SuppressWarnings("serial")
public class LocalizedTabbedPane extends RepaintableTabbedPane implements Localizable {

  Strings strings;

  public LocalizedTabbedPane() {
    this(Strings.getDefaultStrings());
  }

  public LocalizedTabbedPane(Strings s) {
    strings = s;
  }

  public String getToolTipText(MouseEvent event) {
    String tipKey=super.getToolTipText(event);
    if(tipKey!=null) return strings.get(tipKey);
    return null;
  }
  public String getToolTipTextAt(int index) {
    String tipKey=super.getToolTipTextAt(index);
    if(tipKey!=null) return strings.get(tipKey);
    return null;
  }
  public String getTitleAt(int index) {
    String titleKey=super.getTitleAt(index);
    if(titleKey!=null){
      // A title found in tabsHash is a translated title, so its key is looked up instead;
      // otherwise the stored title itself is the key.
      if(tabsHash.containsKey(titleKey)) return strings.get(((String)tabsHash.get(titleKey)));
      else                               return strings.get(titleKey);
    }
    return null;
  }

  public void updateLocale(Locale l) {
    strings.setLocale(l);

    // Tab titles...
    int c=getTabCount();
    for(int i=0; i<c; i++){
      String titleKey=super.getTitleAt(i);
      if(tabsHash.containsKey(titleKey)){
        String title=(String)tabsHash.get(titleKey);
        String localizedTitle=strings.get(title);
        if(localizedTitle!=null && localizedTitle.length()>0){
          // Maps the new translation back to the key and stores the key as the raw title, so the
          // next getTitleAt translates it in the current locale.
          tabsHash.put(localizedTitle, title);
          setTitleAt(i, title);
        }
      }
    }
  }

  Hashtable tabsHash=new Hashtable();
  public void addTab(String title, Component component){
    if(title!=null){
      String localizedTitle=strings.get(title);
      if(localizedTitle!=null && localizedTitle.length()>0){
        tabsHash.put(localizedTitle, title);
        title=localizedTitle;
      }
    }
    super.addTab(title, component);
  }
  /**
   * Keeps an installed com.t4l UI from being replaced by a UI from
   * another package.
   **/
  @Override
  public void setUI(TabbedPaneUI ui) {
    TabbedPaneUI currentUI = getUI();
    if(currentUI!=null){
      // Refuses only a switch from a com.t4l UI to a null or non-com.t4l UI; every other change is
      // passed on.
      if(currentUI.getClass().getName().startsWith("com.t4l") && (ui==null || !ui.getClass().getName().startsWith("com.t4l"))){
        System.out.println("Not switching LocalizedTabbedPane UI to "+ui);
        return;
      }
    }
    super.setUI(ui);
  }
}
