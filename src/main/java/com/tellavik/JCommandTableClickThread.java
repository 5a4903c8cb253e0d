package com.tellavik;

import java.awt.Button;
import java.awt.Checkbox;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;

import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;

/**
 * Thread that clicks a control for a spoken command: Swing buttons through doClick, AWT buttons
 * and check boxes through their events, any other control through a mouse click.
 */
class JCommandTableClickThread extends Thread
{
	JCommandTableClickThread(JCommandTable table, Component component, int javaClass, JChantControl componentOwner, int javaSuperClass)
	{
		this.table = table;
		this.component = component;
		this.javaClass = javaClass;
		this.componentOwner = componentOwner;
		this.javaSuperClass = javaSuperClass;
	}

	/**
	 * This thread only posts the click and ends at once; the click happens later.
	 */
	public void run()
	{
		// The click is done on the event dispatch thread, where Swing and AWT expect it.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				click();
			}
		});
	}

	private void click()
	{
		if (component instanceof AbstractButton
				|| isClass(JChantControl.JButtonControl) || isClass(JChantControl.JToggleButtonControl) || isClass(JChantControl.AbstractButtonControl))
		{
			((AbstractButton) component).doClick();
		}
		else if (isClass(JChantControl.ButtonControl))
		{
			Button button = (Button) component;
			// Carries the button's action command, as a real press does.
			button.dispatchEvent(new ActionEvent(button, ActionEvent.ACTION_PERFORMED, button.getActionCommand()));
		}
		else if (isClass(JChantControl.CheckboxControl))
		{
			Checkbox checkbox = (Checkbox) component;
			// The state is flipped first so the event reports the new state, as a real click
			// would; the event itself doesn't change the state.
			checkbox.setState(!checkbox.getState());
			checkbox.dispatchEvent(new ItemEvent(checkbox, ItemEvent.ITEM_STATE_CHANGED, checkbox,
					checkbox.getState() ? ItemEvent.SELECTED : ItemEvent.DESELECTED));
		}
		else
		{
			// A control of no known kind is clicked with the mouse, through the table, on its
			// owner.
			table.doMouseClick(componentOwner);
		}
	}

	private boolean isClass(int controlClass)
	{
		// The superclass code counts only when the class itself is unknown.
		return javaClass == controlClass || (javaClass == JChantControl.UnknownControl && javaSuperClass == controlClass);
	}

	private final JCommandTable table;
	private final Component component;
	private final int javaClass;
	private final JChantControl componentOwner;
	private final int javaSuperClass;
}
