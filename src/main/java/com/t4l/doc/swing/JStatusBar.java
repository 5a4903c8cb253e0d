package com.t4l.doc.swing;

import java.awt.FlowLayout;
import javax.swing.BorderFactory;
import javax.swing.JPanel;

/**
 * The strip along the bottom of a frame that holds its status components; it is hidden until
 * the frame shows it.
 */
public class JStatusBar extends JPanel {
	private static final long serialVersionUID = 1L;

	public JStatusBar() {
		// Left aligned, with 3 pixels between components and 1 pixel between rows.
		super(new FlowLayout(FlowLayout.LEFT, 3, 1));
		setBorder(BorderFactory.createEmptyBorder(1, 3, 1, 3));
		setVisible(false);
	}
}
