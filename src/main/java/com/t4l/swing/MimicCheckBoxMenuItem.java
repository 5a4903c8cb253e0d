/*
 * A check-box menu item that copies the text, icon, tooltip, enabled, selected and visible state
 * of another JCheckBoxMenuItem and forwards its own clicks to that item with doClick. assign
 * retargets it, and update copies the state again.
 */
package com.t4l.swing;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBoxMenuItem;

public class MimicCheckBoxMenuItem extends JCheckBoxMenuItem {
	JCheckBoxMenuItem i;

	public MimicCheckBoxMenuItem(JCheckBoxMenuItem original) {
		super("");
		assign(original);
		addActionListener(actionListener);
	}

	/**
	 * Field initializers run before the constructor body, so this listener already exists when the
	 * constructor registers it.
	 */
	ActionListener actionListener = new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			if (i != null) {
				i.doClick();
			}
		}
	};

	public void update() {
		assign(i);
	}

	public void assign(JCheckBoxMenuItem obj) {
		i = obj;
		setText(i.getText());
		setIcon(i.getIcon());
		setToolTipText(i.getToolTipText());
		setEnabled(i.isEnabled());
		setSelected(i.isSelected());
		setVisible(i.isVisible());
	}
}
