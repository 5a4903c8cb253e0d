/*
 * A menu item that copies the enabled state, text, tooltip, visibility and, optionally, the icon
 * of another JMenuItem, and relays its own clicks to that item with doClick.
 */
package com.t4l.swing;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JMenuItem;

public class MimicMenuItem extends JMenuItem {
	JMenuItem i;
	boolean mimicIcons = true;
	ActionListener actionListener = new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			if (i != null) {
				i.doClick();
			}
		}
	};

	public MimicMenuItem(JMenuItem original) {
		assign(original);
		addActionListener(actionListener);
	}

	public MimicMenuItem(JMenuItem original, boolean mimicIcons) {
		// The flag is set before assign so the first update already follows it.
		this.mimicIcons = mimicIcons;
		assign(original);
		addActionListener(actionListener);
	}

	/**
	 * Requires i to be non-null; assign calls this after every retarget.
	 */
	public void update() {
		setEnabled(i.isEnabled());
		setText(i.getText());
		if (mimicIcons)
			setIcon(i.getIcon());
		setToolTipText(i.getToolTipText());
		setVisible(i.isVisible());
	}

	public void assign(JMenuItem obj) {
		i = obj;
		update();
	}
}
