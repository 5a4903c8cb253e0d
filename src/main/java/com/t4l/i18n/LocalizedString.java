/*
 * Represents display text that is resolved on each read, so the result follows whatever locale the
 * strings currently hold. Basic looks a key up in the default strings, Trivial wraps fixed text,
 * Abbreviated shortens another instance's text, and Complex joins a list of instances in order.
 * updateLocale on a Complex or Abbreviated is passed on to the instances they hold, and each Basic
 * sets the locale on the shared default strings, so one call affects every Basic.
 */
package com.t4l.i18n;

import com.t4l.util.Strings;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang.StringUtils;

/**
 * Text that is resolved for the current locale each time it is requested.
 */
public abstract class LocalizedString implements Localizable, Comparable<LocalizedString>, Serializable {
  private static final long serialVersionUID = 1L;
	
  @Override
  public final String toString(){
    return getLocalizedText(); // computed on each call so the text follows locale changes
  }
  
  public abstract String getLocalizedText();
  
  @Override
  public final int compareTo(LocalizedString o){
    if(o==this) return 0;
    return getLocalizedText().compareTo(o.getLocalizedText());
  }
  
  public static class Complex extends LocalizedString {
    private static final long serialVersionUID = 1L;
    @Override
    public String getLocalizedText() {
      // Null components are skipped, so appending a null LocalizedString adds nothing to the text.
      String localizedText="";
      Iterator<LocalizedString> iter=components.iterator();
      while(iter.hasNext()){
        LocalizedString component=iter.next();
        if(component!=null) localizedText+=component.getLocalizedText();
      }
      return localizedText;
    }
    /**
     * Copies the other list's component references rather than linking to rhs, so later appends to
     * rhs do not appear here.
     */
    public Complex append(Complex rhs){
      components.addAll(rhs.components);
      return this;
    }
    public Complex append(LocalizedString rhs){
      components.add(rhs);
      return this;
    }
    public Complex append(String key){
      if(key==null) return this;
      return append(new Basic(key));
    }
    List<LocalizedString> components=new ArrayList<LocalizedString>();
    public void updateLocale(Locale l) {
      Iterator<LocalizedString> iter=components.iterator();
      while(iter.hasNext()){
        Object component=iter.next();
        if(component instanceof Localizable){
          ((Localizable) component).updateLocale(l);
        }
      }
    }
  }
  
  public static class Trivial extends LocalizedString {
    private static final long serialVersionUID = 1L;
    String innerString;
    public Trivial(String s){
      if(s==null) throw new IllegalArgumentException("Trivial LocalizedString cannot have null inner string");
      this.innerString=s;
    }
    public String getLocalizedText() {
      return innerString;
    }
    /**
     * Matches any LocalizedString whose current text equals the inner string, so equality with a
     * Basic depends on the locale at the time of the call.
     */
    public boolean equals(Object o){
      if(o==this) return true;
      if(!(o instanceof LocalizedString)) return false;
      //else compare based on inner string...
      return innerString.equals(o.toString());
    }
    public int hashCode(){
      return innerString.hashCode();
    }
    public void updateLocale(Locale l) {      
    }
  }
  
  
  /**
   * Text looked up by key in the default strings; falls back to the key
   * itself when no value is found.
   */
  public static class Basic extends LocalizedString {
    private static final long serialVersionUID = 1L;
    protected String key;
    protected String args[];
    public Basic(String key){
      this(key, new String[0]);
    }
    public Basic(String key, String args[]){
      if(key==null) throw new IllegalArgumentException("Cannot have null key in LocalizedString");
      this.key=key;
      this.args=args;
    }
    public Basic(String key, String arg0){
      this(key, new String[]{arg0});
    }
    public String getLocalizedText(){
      // A null lookup yields the key itself, e.g. an unknown key "okButton" displays as
      // "okButton"; other classes detect a missing entry by comparing the text with the key.
      if(Strings.Get(key, args)==null){
        return key;
      }
      return Strings.Get(key, args);
    }
    public String getKey(){
      return key;
    }
    /**
     * Only the key takes part, so two Basic instances with different args are equal and hash
     * alike.
     */
    public boolean equals(Object o){
      if(o==this) return true;
      if(!(o instanceof Basic)) return false;
      //else compare based on key
      return key.equals(((Basic)o).key);
    }
    public int hashCode(){
      return key.hashCode();
    }
    /**
     * Changes the locale of the default strings shared by every Basic, not of this instance alone.
     */
    public void updateLocale(Locale l) {
      Strings.getDefaultStrings().setLocale(l);
    }
  }
  
  public static class Abbreviated extends LocalizedString {
    private static final long serialVersionUID = 1L;
    LocalizedString delegate; int maxLength;
    public Abbreviated(LocalizedString delegate, int maxLength){
      this.delegate=delegate; this.maxLength=maxLength;
    }
    @Override
    public String getLocalizedText() {
      // StringUtils.abbreviate ends over-long text with "...": "Preferences" with maxLength 8
      // becomes "Prefe..."; a maxLength below 4 makes it throw IllegalArgumentException.
      String text=delegate.getLocalizedText();
      return StringUtils.abbreviate(text, maxLength);
    }
    @Override
    public void updateLocale(Locale l) {
      delegate.updateLocale(l);
    }
  }
  
}
