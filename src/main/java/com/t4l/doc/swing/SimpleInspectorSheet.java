/*
 * Builds an inspector sheet panel from a read-only, word-wrapped localized text area, optionally
 * followed by a button. The sheet may also carry a menu item, and the button and menu item share
 * one action listener. Locale changes reach each of these components that was created. Whether the
 * menu is populated follows shouldShow.
 */
package com.t4l.doc.swing;

import com.t4l.editor.Editor;
import com.t4l.i18n.LocalizedButton;
import com.t4l.i18n.LocalizedMenuItem;
import com.t4l.i18n.LocalizedString;
import com.t4l.i18n.LocalizedTextArea;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionListener;
import java.util.Locale;

import javax.swing.JMenu;
import javax.swing.JPanel;

public abstract class SimpleInspectorSheet implements InspectorSheet {

	public SimpleInspectorSheet(String inspectorSheetTextKey,
			String inspectorMenuTextKey) {
		// Creates no button and no listener, so any menu item made here is disabled.
		this(inspectorSheetTextKey, inspectorMenuTextKey, null, null, null,
				false);
	}

	/**
	 * Holds the sheet text key itself, which getName returns unchanged.
	 */
	final String name;
	LocalizedTextArea textArea;
	LocalizedMenuItem menuItem;
	JPanel contents = new JPanel(new GridBagLayout());
	LocalizedButton button;

	public SimpleInspectorSheet(String inspectorSheetTextKey,
			String inspectorMenuTextKey, String inspectorButtonTextKey,
			String inspectorButtonTooltipKey, ActionListener actionListener,
			boolean buttonTopAligned) {
		this.name = inspectorSheetTextKey;
		GridBagConstraints c = new GridBagConstraints();
		c.gridx = 0;
		c.gridy = 0;
		c.weightx = 1;
		// When the button is top-aligned, the text area takes no spare height and the button row,
		// anchored NORTH, takes it all. The button then sits just under the text. Otherwise the
		// text area grows and the button is centred in a fixed-height row.
		if (buttonTopAligned) {
			c.weighty = 0;
		} else {
			c.weighty = 1;
		}
		c.fill = GridBagConstraints.BOTH;
		c.insets = new Insets(5, 5, 5, 5);

		this.textArea = new LocalizedTextArea(inspectorSheetTextKey);
		textArea.setEditable(false);
		textArea.setOpaque(false);

		textArea.setLineWrap(true);
		textArea.setWrapStyleWord(true);
		textArea.setTabSize(3);
		textArea.setFont(Editor.defaultFont);
		textArea.setMinimumSize(new Dimension(200, 400));
		contents.add(textArea, c);

		if (inspectorMenuTextKey != null) {
			menuItem = new LocalizedMenuItem(inspectorMenuTextKey);
			if (actionListener != null) {
				menuItem.addActionListener(actionListener);
			} else {
				menuItem.setEnabled(false);
			}
		}

		if (inspectorButtonTextKey != null) {
			// A button needs a listener, whereas a menu item without one is only disabled.
			if (actionListener == null)
				throw new NullPointerException();
			button = new LocalizedButton(inspectorButtonTextKey);

			button.addActionListener(actionListener);

			c.gridy++;
			c.fill = GridBagConstraints.NONE;
			if (buttonTopAligned) {
				c.anchor = GridBagConstraints.NORTH;
				c.weighty = 1;
			} else {
				c.anchor = GridBagConstraints.CENTER;
				c.weighty = 0;
			}

			contents.add(button, c);
			button.setFont(Editor.defaultFont);
			button.setToolTipText(new LocalizedString.Basic(
					inspectorButtonTooltipKey));
		}
	}

	public JPanel getContents() {
		return contents;
	}

	public String getName() {
		return name;
	}

	/**
	 * With no menu item, the whole menu is disabled rather than left empty.
	 */
	public void populateMenu(JMenu menu) {
		if (menuItem != null) {
			menu.add(menuItem);
		} else {
			menu.setEnabled(false);
		}
	}

	public void updateLocale(Locale l) {
		textArea.updateLocale(l);
		if (menuItem != null) {
			menuItem.updateLocale(l);
		}
		if (button != null) {
			button.updateLocale(l);
		}
	}

	public void setTextKey(String key) {
		textArea.setText(new LocalizedString.Basic(key));
	}

	public boolean shouldPopulateMenu() {
		return shouldShow();
	}

	/**
	 * Valid only if the sheet was built with a button key; otherwise button is null.
	 */
	public void setButtonKey(String key) {
		button.setText(new LocalizedString.Basic(key));
	}

	public void setButtonToolTipKey(String key) {
		button.setToolTipText(new LocalizedString.Basic(key));
	}
}
