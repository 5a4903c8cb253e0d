/*
 * Names a preferences category by a string key and supplies its localized display name. The dialog
 * uses the key as the card name and the localized text to sort the list. Fixed instances cover the
 * standard categories. Equality and hash code both come from the wrapped localized string, which
 * keeps them consistent when groups serve as hash table keys.
 */
package com.t4l.prefs;

import com.t4l.i18n.Localizable;
import com.t4l.i18n.LocalizedString;
import com.t4l.util.Strings;

import java.util.Locale;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

public class PreferenceGroup implements Localizable{

    //Each group shows up as an entry in the Preferences list.

    public static final PreferenceGroup GENERAL_GROUP = new PreferenceGroup(Strings.getDefaultStrings(),"general.group"); //Shown 1st
    public static final PreferenceGroup DISPLAY_GROUP = new PreferenceGroup(Strings.getDefaultStrings(),"display.group");
    public static final PreferenceGroup LIBRARY_GROUP = new PreferenceGroup(Strings.getDefaultStrings(),"library.group");
    public static final PreferenceGroup FILECHOOSER_GROUP = new PreferenceGroup(Strings.getDefaultStrings(),"filechooser.group");
    public static final PreferenceGroup SPELLCHECK_GROUP = new PreferenceGroup(Strings.getDefaultStrings(),"spellcheck.group");
    public static final PreferenceGroup TEXT_GROUP = new PreferenceGroup(Strings.getDefaultStrings(),"text.group");
    public static final PreferenceGroup LANGUAGE_GROUP = new PreferenceGroup(Strings.getDefaultStrings(),"language.group");
    public static final PreferenceGroup ACCESSIBILITY_GROUP = new PreferenceGroup(Strings.getDefaultStrings(),"accessibility.group");
    public static final PreferenceGroup SOUND_AND_VIDEO_GROUP = new PreferenceGroup(Strings.getDefaultStrings(),"soundandvideo.group");
    public static final PreferenceGroup SOUND_GROUP = new PreferenceGroup(Strings.getDefaultStrings(),"sound.group");
    public static final PreferenceGroup PROXY_GROUP = new PreferenceGroup(Strings.getDefaultStrings(),"proxy.group");
    public static final PreferenceGroup FEATURES_GROUP = new PreferenceGroup(Strings.getDefaultStrings(),"feature.group");
    public static PreferenceGroup RESET_GROUP = new PreferenceGroup(Strings.getDefaultStrings(),"reset.group"); //Shown last

    /**
     * Holds the key and its current translation; updateLocale changes it in place.
     */
    LocalizedString.Basic localizedName;

    public PreferenceGroup(Strings strings, String key){
        localizedName = new LocalizedString.Basic(key);
    }

    /**
     * Updates the wrapped string in place; getLocalizedNameObject returns this same object, so any
     * label holding it sees the change.
     */
    public void updateLocale(Locale l) {
        localizedName.updateLocale(l);
    }

    public String getLocalizedName() {
        return localizedName.getLocalizedText();
    }
    
    public LocalizedString getLocalizedNameObject() {
        return localizedName;
    }

    /**
     * Returns the untranslated key, not the display text; the dialog uses it as the card name.
     */
    public String getName() {
        return localizedName.getKey();
    }

    /**
     * Hash comes only from the wrapped name, matching equals.
     */
    public int hashCode(){
        return new HashCodeBuilder().append(localizedName).toHashCode();
    }

    /**
     * Identity shortcut, then a type check, which also returns false for null, then comparison of
     * the wrapped names.
     */
    public boolean equals(Object rhs){
        if(rhs == this){return true;}
        if(!(rhs instanceof PreferenceGroup)){return false;}

        return new EqualsBuilder().append(localizedName,((PreferenceGroup)rhs).localizedName).isEquals();
    }
}
