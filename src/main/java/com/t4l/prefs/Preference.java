package com.t4l.prefs;

import com.t4l.doc.Saveable;
import com.t4l.i18n.Localizable;

import java.awt.Window;
import java.util.Locale;

import javax.swing.JPanel;

public abstract class Preference implements Saveable, Localizable {
    
    /**
     * A lower number means a higher priority; getPriority returns MED_PRIORITY unless overridden.
     */
    public static int HIGH_PRIORITY = 0;
    public static int MED_PRIORITY = 1;
    public static int LOW_PRIORITY = 2;
    public static int LOWEST_PRIORITY = 3;
    
// Preference names
    
    public static final String FONT_DEFAULT = "textbox.font.default";
    public static final String FONTSIZE_DEFAULT = "textbox.fontsize.default";
    public static final String ALIGNMENT_DEFAULT = "textbox.alignment.default";
    
    protected String name = null;
    protected PreferenceGroup group = null;
    Window host;
    
    public Preference( String name, PreferenceGroup group ) {
        setName(name);
        this.group = group;
    }
    
    /**
     * The group must not be null. The name is the group's localized name at construction time and
     * does not follow later locale changes.
     */
    public Preference( PreferenceGroup group ) {
        setName(group.getLocalizedName());
        this.group = group;
    }
    
    public void setName( String name ) {
        this.name = name;
    }
    
    /* Returns true if the close was handled for this preference.
     */    
    public boolean handleCloseRequest(){
    	return false; 
    }
    
    public String getName(){
        return name;
    }
    
    public PreferenceGroup getGroup(){
        return group;
    }
    
    public abstract void load() throws Exception;
    
    /**Returns the content pane to which other objects add their UI components.
    */
    public abstract JPanel getPanel();
    
    /**Updates the locale of the static preference groups.
    */
	public static final void updateStaticLocale(Locale l) {
		PreferenceGroup.GENERAL_GROUP.updateLocale(l);
		PreferenceGroup.PROXY_GROUP.updateLocale(l);
		PreferenceGroup.LIBRARY_GROUP.updateLocale(l);
		PreferenceGroup.SPELLCHECK_GROUP.updateLocale(l);
		PreferenceGroup.TEXT_GROUP.updateLocale(l);
		PreferenceGroup.LANGUAGE_GROUP.updateLocale(l);
		PreferenceGroup.ACCESSIBILITY_GROUP.updateLocale(l);
		PreferenceGroup.RESET_GROUP.updateLocale(l);
	}
    
    /**Updates the static groups and this preference to the given locale.
     */
    public final void updateLocale(Locale l) {
    	updateStaticLocale(l);
        updatePreferenceLocale(l);
    }
    
    /**Same as setLocale, but updates any other items (such as popup
    menus) that were created on-the-fly for this Preference.
    */
    public abstract void updatePreferenceLocale(Locale l);
    
    /**Returns this preference's priority.
    */
    public int getPriority(){
        return MED_PRIORITY;
    }

	public Window getHost() {
		return host;
	}

	public void setHost( Window host ) {
		this.host = host;
	}
}
