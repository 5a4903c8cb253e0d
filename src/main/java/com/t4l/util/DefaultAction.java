/*
 * Builds a Swing action whose behaviour comes from an ActionListener set later, and whose text is
 * its short description or, failing that, its name.
 */
package com.t4l.util;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractAction;
import javax.swing.Icon;

class DefaultAction extends AbstractAction
{
    private static final long serialVersionUID = 1L;

	// A reference to the listener that will process the action.
	ActionListener actionListener;

	public DefaultAction()
	{
		super();
	}

	public DefaultAction(String name)
	{
		super(name);
	}

	public DefaultAction(String name, Icon icon)
	{
		super(name, icon);
	}


	public void setActionListener(ActionListener l)
	{
		actionListener = l;
	}


	public void actionPerformed(ActionEvent e)
	{
		// Without a listener the event is only reported on standard output, so the action can be
		// created and shown before any handler is assigned.
		if (actionListener != null)
		{
			actionListener.actionPerformed(e);
		}
		else
		{
			System.out.println("The action \"" + getValue("Name") + "\" was selected, but no ActionListener was assigned to interpret this action.");
		}
	}


	@Override
    public String toString()
	{
		// "ShortDescription" and "Name" are the Action.SHORT_DESCRIPTION and Action.NAME keys; the
		// result is null if neither is set.
		String s = (String) getValue("ShortDescription");
		if (s == null) s = (String) getValue("Name");
		return s;
	}
}
