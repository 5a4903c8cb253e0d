/*
 * Copies a JMenu's properties and items into this menu. Submenus become MimicMenu, check-box items
 * become MimicCheckBoxMenuItem, plain items become MimicMenuItem, and only visible separators are
 * kept. The two stacks serve as pools: when one is non-empty, an item is popped and reassigned
 * instead of built new. Submenus are passed the same stacks, so one pool feeds the whole tree.
 */
package com.t4l.swing;

import java.awt.Component;
import java.util.Stack;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JSeparator;

public class MimicMenu extends JMenu {
	JMenu i;

	public MimicMenu(JMenu menu, Stack source, Stack checkBoxSource) {
		assign(menu, source, checkBoxSource);
	}

	public void assign(JMenu menu, Stack source, Stack checkBoxSource) {
		setName(menu.getName());
		setText(menu.getText());
		setToolTipText(menu.getToolTipText());
		setEnabled(menu.isEnabled());
		setIcon(menu.getIcon());
		setVisible(menu.isVisible());

		removeAll();
		for (int index = 0; index < getItemCount(); index++) {
			Object obj = getItem(index);
			if (obj instanceof MimicCheckBoxMenuItem && checkBoxSource != null) {
				checkBoxSource.push(obj);
			} else if (obj instanceof MimicMenuItem && source != null) {
				source.push(obj);
			}
		}

		for (int index = 0; index < menu.getItemCount(); index++) {
			Object obj = menu.getItem(index);
			// JMenu and JCheckBoxMenuItem are both JMenuItem subclasses, so they must be tested
			// before the plain JMenuItem branch.
			if (obj instanceof JMenu) {
				JMenu t = (JMenu) obj;
				add(new MimicMenu(t, source, checkBoxSource));
			} else if (obj instanceof JCheckBoxMenuItem) {
				JCheckBoxMenuItem t = (JCheckBoxMenuItem) obj;
				if (checkBoxSource != null && checkBoxSource.size() > 0) {
					// The cast requires checkBoxSource to hold only MimicCheckBoxMenuItem objects;
					// anything else throws ClassCastException.
					MimicCheckBoxMenuItem t2 = (MimicCheckBoxMenuItem) checkBoxSource.pop();
					t2.assign(t);
					add(t2);
				} else {
					MimicCheckBoxMenuItem t2 = new MimicCheckBoxMenuItem(t);
					add(t2);
				}
			} else if (obj instanceof JMenuItem) {
				JMenuItem t = (JMenuItem) obj;
				if (source != null && source.size() > 0) {
					MimicMenuItem t2 = (MimicMenuItem) source.pop();
					t2.assign(t);
					add(t2);
				} else {
					MimicMenuItem t2 = new MimicMenuItem(t);
					add(t2);
				}
			} else if (obj == null) {
				// getItem returns null for separators
				Component separator = menu.getMenuComponent(index);
				// Separators hidden in the source menu are dropped.
				if (separator instanceof JSeparator) {
					if (separator.isVisible()) {
						addSeparator();
					}
				}
			} else {
				// Any other kind of item is printed to standard output and not copied.
				System.out.println(obj);
			}
		}
	}
}
