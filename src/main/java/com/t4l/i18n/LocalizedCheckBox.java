/*
 * Check box whose label comes from a key. An optional LocalizedString can override the label or
 * the tooltip, and each setter stores its value and refreshes at once in the default locale.
 */
package com.t4l.i18n;

import com.t4l.util.Strings;

import java.util.Locale;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JCheckBox;

public class LocalizedCheckBox extends JCheckBox implements Localizable {
	
	String key;
	LocalizedString text;
	LocalizedString tooltipText;
	
	public LocalizedCheckBox(String key) {
		this(key, null, false);
	}
	
	public LocalizedCheckBox(String key, boolean selected) {
		this(key, null, selected);
	}
	
	public LocalizedCheckBox(String key, Icon icon) {
		this(key, icon, false);
	}
	
	public LocalizedCheckBox(String key, Icon icon, boolean selected) {
		super("", icon, selected);
		setKey(key);
	}
	
	public LocalizedCheckBox(Action action, String key) {
		super(action);
		setKey(key);
	}
	
	public void setKey(String newKey) {
		this.key = newKey;
		text = new LocalizedString.Basic(key);
		// Changing the key drops any explicit tooltip, so the "Tip"-suffixed lookup applies again.
		tooltipText = null;
		updateLocale(Locale.getDefault());
	}
	
	public void updateLocale(Locale l) {
		if(key == null) {
			// A null key blocks every update, even when a LocalizedString label or tooltip was
			// set.
			return;
		}
		if(text == null) {
			super.setText(Strings.Get(key));
		} else {
			text.updateLocale(l);
			super.setText(text.getLocalizedText());
		}
		if(tooltipText == null) {
			String tipKey = key + "Tip";
			LocalizedString.Basic tooltipKey = new LocalizedString.Basic(tipKey);
			// For key "grid" this shows the text of "gridTip". It does so only when that text is
			// non-empty and differs from "gridTip"; otherwise the earlier tooltip stays.
			if(tooltipKey.getLocalizedText() != null && tooltipKey.getLocalizedText().length() > 0 && ! tooltipKey.getLocalizedText().equals(tipKey)) {
				super.setToolTipText(tooltipKey.getLocalizedText());
			}
		} else {
			tooltipText.updateLocale(l);
			super.setToolTipText(tooltipText.getLocalizedText());
		}
	}
	
	public void setText(LocalizedString s) {
		this.text = s;
		updateLocale(Locale.getDefault());
	}
	
	public void setToolTipText(LocalizedString ls) {
		this.tooltipText = ls;
		updateLocale(Locale.getDefault());
	}
}
