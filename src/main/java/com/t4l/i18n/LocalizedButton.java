/*
 * Keeps a button's label and tooltip as LocalizedString values, so updateLocale can resolve both
 * again for a new locale and push the results into the Swing setters. When the label is a basic
 * key, a tooltip is also looked up under that key plus "Tip". It is used only when the table holds
 * real text for it.
 */
package com.t4l.i18n;

import com.t4l.util.Strings;

import java.util.Locale;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JButton;

public class LocalizedButton extends JButton implements Localizable {
	
	protected LocalizedString localizedString;
	protected LocalizedString localizedTooltip;
	
	/**
	 * The Strings argument is not used; the key is resolved through LocalizedString.Basic.
	 */
	public LocalizedButton(Strings strings, String key) {
		this(new LocalizedString.Basic(key), null);
	}
	
	public LocalizedButton(String key) {
		this(new LocalizedString.Basic(key), null);
	}
	
	public LocalizedButton(LocalizedString localizedString, Icon icon) {
		super(localizedString == null ? null : localizedString.getLocalizedText(), icon);
		this.localizedString = localizedString;
		// Derives the tooltip from the label key; for example, key "save" looks up "saveTip".
		updateTooltip(localizedString);
	}
	
	public LocalizedButton(LocalizedString localizedString) {
		this(localizedString, null);
	}
		
	public LocalizedButton(Icon icon) {
		this(null, icon);
	}
	
	public LocalizedButton(Action action) {
		super(action);
	}
	
	public LocalizedButton() {
	}
	
	public void setToolTipText(LocalizedString tooltip) {
		localizedTooltip = tooltip;
		if(tooltip != null) {
			super.setToolTipText(tooltip.getLocalizedText());
		}
	}
	
	public LocalizedString getToolTipLocalizedText() {
		return localizedTooltip;
	}
	
	public void setToolTipText(Strings strings, String key) {
		setToolTipText(new LocalizedString.Basic(key));
		// Passing null makes updateLocale fall back to the default locale.
		updateLocale(null);
	}
	
	@Override
	public void setToolTipText(String key) {
		if(key != null) {
			setToolTipText(new LocalizedString.Basic(key));
		} else {
			setToolTipText((LocalizedString)null);
		}
	}
	
	public void setText(Strings strings, String key) {
		setText(new LocalizedString.Basic(key));
	}
		
	public void setText(LocalizedString newText) {
		setText(newText, false);
	}
	
	public void setText(LocalizedString newText, boolean updateTooltip) {
		localizedString = newText;
		if(newText != null) {
			super.setText(newText.getLocalizedText());
		}
		// setText(LocalizedString) passes false, so it keeps the current tooltip.
		if(updateTooltip) {
			updateTooltip(newText);
		}
		updateLocale(null);
	}
	
	private void updateTooltip(LocalizedString localizedString) {
		if(localizedString instanceof LocalizedString.Basic) {
			String key = ((LocalizedString.Basic)localizedString).getKey();
			
			String tipKey = key + "Tip";
			
			LocalizedString.Basic tooltipKey = new LocalizedString.Basic(tipKey);
			// The lookup must return non-empty text that differs from the key. A result equal to
			// "saveTip" itself counts as no entry.
			if(tooltipKey.getLocalizedText() != null && tooltipKey.getLocalizedText().length() > 0 && ! tooltipKey.getLocalizedText().equals(tipKey)) {
				setToolTipText(tooltipKey);
			}
		}
	}

	@Override
	public void updateLocale(Locale l) {
		if(l == null) {
			l = Locale.getDefault();
		}

		if(localizedString != null) {
			// item text
			localizedString.updateLocale(l);
			String buttonText = localizedString.getLocalizedText();
			super.setText(buttonText);
		} else {
			// With no localized text the label is cleared. So text set directly through
			// JButton.setText is replaced on every locale update.
			super.setText(null);
		}

		// update tooltip
		if(localizedTooltip != null) {
			localizedTooltip.updateLocale(l);
			String toolTipText = localizedTooltip.getLocalizedText();
			super.setToolTipText(toolTipText);
		} else {
			super.setToolTipText(null);
		}
	}
}
