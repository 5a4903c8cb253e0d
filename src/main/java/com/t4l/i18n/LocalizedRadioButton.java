/*
 * Radio button whose label comes from a Strings bundle by key and whose tool tip, if the bundle
 * has one, is a LocalizedString; updateLocale sets the bundle's locale and reads both again.
 */
package com.t4l.i18n;

import com.t4l.util.Strings;

import java.util.Locale;

import javax.swing.Icon;
import javax.swing.JRadioButton;

/**
 * A radio button with a localized label and tool tip
 */
public class LocalizedRadioButton extends JRadioButton implements Localizable {

	Strings strings;
	String key;

	LocalizedString localizedTooltip;

	public LocalizedRadioButton(String key) {
		this(Strings.getDefaultStrings(), key, null, false);
	}

	public LocalizedRadioButton(String key, boolean selected) {
		this(Strings.getDefaultStrings(), key, null, selected);
	}

	public LocalizedRadioButton(Strings strings, String key) {
		this(strings, key, null, false);
	}

	public LocalizedRadioButton(Strings strings, String key, Icon icon) {
		this(strings, key, icon, false);
	}

	public LocalizedRadioButton(Strings strings, String key, Icon icon, boolean selected) {
		super(strings.get(key), icon, selected);

		this.strings = strings;
		this.key = key;

		{
			// The tip lives under the label key plus "Tip": for key "grid" the lookup is
			// "gridTip", and a result equal to "gridTip" itself counts as no tip.
			String tipKey = key + "Tip";

			String tip = strings.get(tipKey);
			if (tip != null && tip.length() > 0 && !tip.equals(tipKey)) {
				setToolTipText(new LocalizedString.Basic(key + "Tip"));
			}
		}

		// Runs the same refresh a later locale change would, using the bundle's current locale.
		updateLocale(strings.getLocale());
	}

	public void updateLocale(Locale l) {
		if (strings == null || key == null)
			return;
		strings.setLocale(l);

		setText(strings.get(key));

		if (localizedTooltip != null) {
			localizedTooltip.updateLocale(l);

			super.setToolTipText(localizedTooltip.getLocalizedText());
		}

	}

	/**
	 * @param tooltip
	 *            the tooltip to set
	 */
	public void setToolTipText(LocalizedString tooltip) {
		localizedTooltip = tooltip;
		if (tooltip != null) {
			super.setToolTipText(tooltip.getLocalizedText());
		}
	}

	@Override
	public void setToolTipText(String tooltipKey) {
		if (tooltipKey != null) {
			setToolTipText(new LocalizedString.Basic(tooltipKey));
		} else {
			localizedTooltip = null;
			super.setToolTipText(null);
		}
	}

	public LocalizedString getToolTipLocalizedText() {
		return localizedTooltip;
	}
}
