package com.t4l.plaf;

import com.t4l.io.location.GraphicCache;
import com.t4l.io.location.IOLocation;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListCellRenderer;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Draws the rows of a source list (the list of places beside a browser): a location as its icon
 * and name, and a category (a heading row) in small bold gray capitals. The label is not opaque,
 * so the list's UI paints the selection under it.
 */
public class SourceListLocationRenderer implements ListCellRenderer {

	protected final GraphicCache graphicCache;
	/**
	 * This one label draws every row. Each call must set its text, icon, font and color again, or
	 * values carry over from the last row.
	 */
	protected final JLabel label = new JLabel();
	private final JList list;

	public SourceListLocationRenderer(GraphicCache graphicCache, final JList list) {
		this.graphicCache = graphicCache;
		this.list = list;
		label.setOpaque(false);
		label.setBorder(BorderFactory.createEmptyBorder(1, 6, 1, 3));
		// Icons may arrive from the cache after a row was drawn, so the whole list is repainted on
		// every change of the cache.
		graphicCache.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				list.repaint();
			}
		});
	}

	/** Whether o is a heading rather than a place. */
	protected boolean isCategory(Object o) {
		// Null counts as a category, as does any other object that is not an IOLocation.
		return !(o instanceof IOLocation);
	}

	/** Sets up the label for o. */
	protected JLabel getRenderer(Object o, boolean isSelected) {
		Font font = label.getFont();
		// When this label has no font, a new JLabel supplies the look and feel's default.
		if (font == null) font = new JLabel().getFont();
		if (isCategory(o)) {
			// A null heading is drawn as an empty row.
			label.setText(o == null ? "" : o.toString().toUpperCase());
			label.setIcon(null);
			label.setFont(font.deriveFont(Font.BOLD, 11f));
			label.setForeground(Color.gray);
		} else {
			// The non-IOLocation branch is reached only when a subclass changes isCategory.
			if (o instanceof IOLocation) {
				IOLocation loc = (IOLocation) o;
				label.setText(loc.getName());
				label.setIcon(graphicCache.requestIcon(loc));
			} else {
				label.setText(o == null ? "" : o.toString());
				label.setIcon(null);
			}
			label.setFont(font.deriveFont(Font.PLAIN, 12f));
			// the pale selection of the Vista look keeps dark text
			boolean darkSelection = !(list.getUI() instanceof VistaSourceListUI);
			label.setForeground(isSelected && darkSelection ? Color.white : Color.black);
		}
		return label;
	}

	public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
		// Headings are never drawn as selected.
		return getRenderer(value, isSelected && !isCategory(value));
	}
}
