/*
 * Text field that installs a contextual menu in every constructor. It keeps its tooltip as a
 * LocalizedString so the tooltip can be resolved again for a new locale.
 */
package com.t4l.i18n;

import com.t4l.swing.TextContextualMenu;

import java.util.Locale;

import javax.swing.JTextField;
import javax.swing.text.Document;

public class LocalizedFormattedTextField extends JTextField implements Localizable {
	private static final long serialVersionUID = 1L;

	LocalizedString localizedTooltip;
	
	public LocalizedFormattedTextField() {
		super();
		TextContextualMenu.install(this);
	}
	
	public LocalizedFormattedTextField(Document doc, String text, int columns) {
		super(doc, text, columns);
		TextContextualMenu.install(this);
	}
	
	public LocalizedFormattedTextField(int columns) {
		super(columns);
		TextContextualMenu.install(this);
	}
	
	public LocalizedFormattedTextField(String text, int columns) {
		super(text, columns);
		TextContextualMenu.install(this);
	}
	
	public LocalizedFormattedTextField(String text) {
		super(text);
		TextContextualMenu.install(this);
	}
	
	public void setToolTip(LocalizedString tooltip) {
		localizedTooltip = tooltip;
		// A null locale makes updateLocale use the default locale.
		updateLocale(null);
	}
	
	public void updateLocale(Locale l) {
		// update tooltip
		if(l == null) {
			l = Locale.getDefault();
		}
		
		// Without a localized tooltip, any tooltip set as plain text is left alone.
		if(localizedTooltip != null) {
			localizedTooltip.updateLocale(l);
			setToolTipText(localizedTooltip.getLocalizedText());
		}
	}

}
