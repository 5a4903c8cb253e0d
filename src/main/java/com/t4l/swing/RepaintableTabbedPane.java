/*
 * Tabbed pane that records whether it has painted, so repaint can route early requests to the
 * outermost container.
 */
package com.t4l.swing;

import java.awt.Component;
import java.awt.Graphics;

import javax.swing.JTabbedPane;

public class   RepaintableTabbedPane extends JTabbedPane {
	
	public					RepaintableTabbedPane() { super(); }
	
	boolean                        everPainted = false;
	
	public void paint (Graphics g) {
		super.paint (g);
		// Never reset, so after the first paint all repaints go to this pane itself.
		everPainted = true;
	}
	
	/**
	 * Until this pane has been painted once, repaints its top-level ancestor instead.
	 */
	public void		repaint () {
		// A pane with no parent ignores repaint requests.
		if (getParent() == null) return;
		if (!everPainted) {
			Component     c = this;
			while (c.getParent() != null) c = c.getParent();
			if (c == this) return;
			c.repaint();
		} else {
			super.repaint();
		}
	}
}
