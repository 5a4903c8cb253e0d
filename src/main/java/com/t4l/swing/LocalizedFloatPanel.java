/*
 * A FloatPanel whose tooltip text is looked up by key in a Strings bundle, so the tooltip follows
 * the bundle's locale. Constructors that take no bundle pass Strings.getDefaultStrings() to the
 * matching full constructor.
 */
package com.t4l.swing;

import com.t4l.i18n.Localizable;
import com.t4l.util.Strings;

import java.util.Locale;

public class LocalizedFloatPanel extends FloatPanel implements Localizable {

    /**
     * Bundle the tooltip is read from. updateLocale changes this object's locale, so any other
     * holder of the same instance sees that change.
     */
    Strings strings;
    String key;
    
    public LocalizedFloatPanel(Strings strings, String key, int cols,
            float minVal, float maxVal, boolean selectTextOnFocus) {
        super(cols, minVal, maxVal, selectTextOnFocus);
        this.strings = strings;
        this.key = key;
        // Runs only after strings and key are assigned; called any earlier, it would read null
        // fields.
        updateLocale(strings.getLocale());
    }
    
    public LocalizedFloatPanel(String key, int cols,
            float minVal, float maxVal, boolean selectTextOnFocus) {
        this(Strings.getDefaultStrings(), key, cols, minVal, maxVal, selectTextOnFocus);
    }

    public LocalizedFloatPanel(Strings strings, String key, int cols,
            float minVal, float maxVal,
            float val, float stepVal, boolean selectTextOnFocus) {
        super(cols, minVal, maxVal, val, stepVal, selectTextOnFocus);
        this.strings = strings;
        this.key = key;
        updateLocale(strings.getLocale());
    }
    
    public LocalizedFloatPanel(String key, int cols,
            float minVal, float maxVal,
            float val, float stepVal, boolean selectTextOnFocus) {
        this(Strings.getDefaultStrings(), key, cols, minVal, maxVal, val, stepVal, selectTextOnFocus);
    }

    /**
     * Sets the locale on the bundle before the lookup, so strings.get(key) returns the text for
     * the new locale.
     */
    public void updateLocale(Locale l) {
        strings.setLocale(l);        
        setToolTipText(strings.get(key));
    }
}
