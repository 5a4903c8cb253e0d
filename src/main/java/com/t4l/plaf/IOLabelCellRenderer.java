package com.t4l.plaf;

import com.t4l.io.location.GraphicCache;
import com.t4l.io.location.IOLocation;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Draws a location as its icon and name (for example in the path combo box of a LocationPane).
 * Icons are read through the graphic cache, and the component is repainted when one arrives.
 */
public class IOLabelCellRenderer extends DefaultListCellRenderer {
	private static final long serialVersionUID = 1L;

	protected final GraphicCache graphicCache;

	public IOLabelCellRenderer(final JComponent component, GraphicCache graphicCache) {
		this.graphicCache = graphicCache;
		// Repaints the whole component on every change of the cache, whatever its source.
		graphicCache.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				component.repaint();
			}
		});
	}

	@Override
	public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
		// The superclass sets the colors, border and font for selection and focus. Text and icon
		// are replaced below for locations only.
		super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
		if (value instanceof IOLocation) {
			IOLocation loc = (IOLocation) value;
			setText(loc.getName());
			// This may return before the icon has been read. The listener above repaints once it
			// arrives.
			Icon icon = graphicCache.requestIcon(loc);
			setIcon(icon);
		}
		return this;
	}
}
