/*
 * Abstract JPanel whose constructors only pass through to JPanel, leaving updateLocale from
 * Localizable to each subclass.
 */
package com.t4l.i18n;

import java.awt.LayoutManager;

import javax.swing.JPanel;

public abstract class LocalizedPanel extends JPanel implements Localizable {
	public LocalizedPanel() {
		super();
	}

	public LocalizedPanel(boolean isDoubleBuffered) {
		super(isDoubleBuffered);
	}

	public LocalizedPanel(LayoutManager layout, boolean isDoubleBuffered) {
		super(layout, isDoubleBuffered);
	}

	public LocalizedPanel(LayoutManager layout) {
		super(layout);
	}

}
