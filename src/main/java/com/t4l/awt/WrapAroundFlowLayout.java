package com.t4l.awt;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Insets;

/**
 * A <code>FlowLayout</code> whose preferred size wraps its rows at a maximum
 * width, so a container in a vertical scroll pane grows downwards instead of
 * sideways.
 */
public class WrapAroundFlowLayout extends FlowLayout {
	private static final long serialVersionUID = 1L;

	int maximumWidth = 0;

	public WrapAroundFlowLayout() {
		super();
	}

	/** Sets the width at which rows wrap; 0 or less lays everything out in one row. */
	public void setMaximumWidth(int maximumWidth) {
		this.maximumWidth = maximumWidth;
	}

	@Override
	public Dimension preferredLayoutSize(Container target) {
		return wrappedSize(target, true);
	}

	@Override
	public Dimension minimumLayoutSize(Container target) {
		return wrappedSize(target, false);
	}

	private Dimension wrappedSize(Container target, boolean preferred) {
		if (maximumWidth <= 0)
			return preferred ? super.preferredLayoutSize(target) : super.minimumLayoutSize(target);
		synchronized (target.getTreeLock()) {
			Insets insets = target.getInsets();
			int hgap = getHgap(), vgap = getVgap();
			// Room for components inside the target. For example, maximumWidth 300, insets 5 and 5
			// and hgap 5 leave 300 - 10 - 10 = 280.
			int maxRowWidth = maximumWidth - insets.left - insets.right - hgap * 2;
			int width = 0, height = 0, rowWidth = 0, rowHeight = 0;
			for (int i = 0; i < target.getComponentCount(); i++) {
				Component c = target.getComponent(i);
				if (!c.isVisible())
					continue;
				Dimension d = preferred ? c.getPreferredSize() : c.getMinimumSize();
				// A row is only closed once it holds a component, so a component wider than
				// maxRowWidth gets a row of its own rather than leaving an empty row before it.
				if (rowWidth > 0 && rowWidth + hgap + d.width > maxRowWidth) {
					width = Math.max(width, rowWidth);
					height += rowHeight + vgap;
					rowWidth = 0;
					rowHeight = 0;
				}
				rowWidth += (rowWidth > 0 ? hgap : 0) + d.width;
				rowHeight = Math.max(rowHeight, d.height);
			}
			width = Math.max(width, rowWidth);
			height += rowHeight;
			// Puts back the insets and the gaps around the edges that the rows did not count.
			return new Dimension(width + insets.left + insets.right + hgap * 2, height + insets.top
					+ insets.bottom + vgap * 2);
		}
	}
}
