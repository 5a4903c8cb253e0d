package com.t4l.io.novel;

import com.t4l.io.MiscIO;

import java.awt.Component;

import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListCellRenderer;

/**
 * Wraps a renderer and shows the display name of a folder that has a localized name (such as a
 * Mac's "Documents.localized") in place of its file name.
 */
public class LocalizedRenderer implements ListCellRenderer {

	private final ListCellRenderer renderer;

	public LocalizedRenderer(ListCellRenderer renderer) {
		this.renderer = renderer;
	}

	@SuppressWarnings("unchecked")
	public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
		// The wrapped renderer draws first, so its colours and icon stay; only the text may
		// change.
		Component c = renderer.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
		if (c instanceof JLabel) {
			JLabel label = (JLabel) c;
			String localized = MiscIO.getLocalizedName(label.getText());
			// null means the name has no localized form, so the file name stays. A component that
			// isn't a JLabel is left as it is.
			if (localized != null) label.setText(localized);
		}
		return c;
	}
}
