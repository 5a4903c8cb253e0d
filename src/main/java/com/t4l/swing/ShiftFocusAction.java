package com.t4l.swing;

import com.t4l.error.ErrorManager;

import java.awt.Component;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTabbedPane;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;

/** If the button is not null, click it first and do the rest later on the event thread.
 *Then perform the action, if any, and try to find a focusable component inside the
 *given component. If one is found, select the tabs that contain it and request the focus.
 */

public class ShiftFocusAction extends AbstractAction
{
	private static final long serialVersionUID = 1L;
	AbstractButton buttonToClick;
	JComponent componentToShiftFocusTo;
	AbstractAction action;
	public ShiftFocusAction(JComponent c)
	{	this(null,null,c);
	}

	public ShiftFocusAction(AbstractAction action, JComponent c)
	{	this(null,action, c);
	}
	
	public ShiftFocusAction(AbstractButton buttonToClick, JComponent c)
	{	this(buttonToClick, null, c);
	}

	public ShiftFocusAction(AbstractButton buttonToClick, AbstractAction action, JComponent c)
	{
		this.buttonToClick = buttonToClick;
		componentToShiftFocusTo = c;
		this.action = action;
	}
	
private boolean isChildOfTabs(JComponent c)
{
	if(
		c.getParent() instanceof JTabbedPane &&
		c.getParent().isVisible()
								 )
		{
		
		return true;
	
	}
return false;
}

private JComponent findComponentToUse(JComponent t)
{
	// Descends only into visible, enabled containers, or hidden ones inside a visible tab pane,
	// since those become visible once their tab is selected.
	if((t.isVisible() || isChildOfTabs(t)) && t.isEnabled())
	for(int i = 0; i < t.getComponentCount(); i ++)
	if(t.getComponent(i) instanceof JComponent)
	{
		JComponent t2 = (JComponent) t.getComponent(i);
		JComponent found = findComponentToUse(t2);
		if(found != null) return found;
	}
	
	//apply the REAL criteria
	if(
		t.isVisible() 
		&&
		t.isFocusable()
		&&
		t.isEnabled()
		&&
		!(t instanceof JLabel)
		&&
		!(t instanceof JToolBar)
		)
	return t;
	return null;
}


   public void actionPerformed(ActionEvent e)
   {
   	Runnable runnable = new Runnable()
   	{
   		public void run() 
   		{if (action != null) action.actionPerformed(new ActionEvent(action, 0, "shift focus"));
   		
			   		{
					JComponent result = findComponentToUse(componentToShiftFocusTo);
					if(result != null)
					{
						Component t = result;
						// Selects every enclosing tab from the found component up to the top, so the found
						// component can actually get the focus.
						while(t != null)
						{
							if(t.getParent() instanceof JComponent) {
								JComponent t2 = (JComponent)(t.getParent());
								if(t2 instanceof JTabbedPane)
									((JTabbedPane)t2).setSelectedComponent(t);
								t = t2;
							} else 
								t = null;
							}
							result.requestFocusInWindow();
						}
					else ErrorManager.printOnce("No focusable component found inside a " + componentToShiftFocusTo.getClass().getName());
   		
   		}
   		}
   	};

		// With a button, the click runs first and the focus work is deferred to the event thread,
		// so it sees whatever the click changed; otherwise it runs at once.
		if(buttonToClick != null) {
			buttonToClick.doClick();
			SwingUtilities.invokeLater(runnable);
		} else runnable.run();
   }

}
