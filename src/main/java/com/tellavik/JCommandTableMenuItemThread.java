package com.tellavik;

import java.awt.MenuItem;
import java.awt.event.ActionEvent;

import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;

/**
 * Thread that selects a menu item for a spoken command: the open menus above it are closed, then
 * the item is clicked (Swing) or its action is sent (AWT).
 */
class JCommandTableMenuItemThread extends Thread
{
	JCommandTableMenuItemThread(JCommandTable table, JChantControl menuItem)
	{
		this.table = table;
		this.menuItem = menuItem;
	}

	public void run()
	{
		// select() runs on the event dispatch thread, because it works on AWT and Swing menu
		// components.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				select();
			}
		});
	}

	private void select()
	{
		// An AWT MenuItem has no doClick, so its ACTION_PERFORMED event is dispatched directly and
		// the Swing steps below are skipped.
		if (menuItem.getJavaClass() == JChantControl.MenuItemControl)
		{
			MenuItem awtItem = menuItem.getMenuItem();
			awtItem.dispatchEvent(new ActionEvent(awtItem, ActionEvent.ACTION_PERFORMED, awtItem.getActionCommand()));
			return;
		}
		// open Swing menus above the item are closed first
		if (menuItem.getJavaParentClass() == JChantControl.JMenuControl)
		{
			table.raiseMenuUp((JChantControl) menuItem.getComponentOwner());
		}
		((JMenuItem) menuItem.getComponent()).doClick();
	}

	private final JCommandTable table;
	private final JChantControl menuItem;
}
