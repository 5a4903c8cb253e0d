/*
 * Toggles a shared selected flag on each accepted event and pushes it to every registered button,
 * so several buttons show the same on/off state. Subclasses accept or reject events through
 * shouldPerform. For accepted events they get hooks in this order: pre, then the main action after
 * the flag flips and the buttons update, then post.
 */
package com.t4l.swing;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Arrays;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;

public abstract class SynchronizedSelectionAction extends AbstractAction 
{
	/**
	 * Starts false, so the first accepted event selects all the buttons.
	 */
	private boolean selected = false;
	private ArrayList<AbstractButton> synchronizedComponents = new ArrayList<AbstractButton>();
	
	public SynchronizedSelectionAction(String actionName, AbstractButton...components)
	{
		super(actionName);
		synchronizedComponents.addAll(Arrays.asList(components));		
	}
	
	public void addSynchronizedComponent(AbstractButton component)
	{
		synchronizedComponents.add(component);
	}
	
	public void actionPerformed(ActionEvent e)
	{
		if (shouldPerform(e)) {
			doPreActionPerformed(e);
			// The flag is toggled here rather than read from the event source, so the shared state
			// does not depend on which button was clicked.
			selected = !selected;
			for (AbstractButton component : synchronizedComponents)
				component.setSelected(selected);
			doActionPerformed(e);
			doPostActionPerformed(e);
		}
	}
	
	/** 
	 * To be called in actionPerformed before doing anything else.  If shouldPerform returns false, actionPerformed will return.
	 */
	protected abstract boolean shouldPerform(ActionEvent e);
	
	protected abstract void doPreActionPerformed(ActionEvent e);
	
	protected abstract void doPostActionPerformed(ActionEvent e);
	
	protected abstract void doActionPerformed(ActionEvent e);

}
