/*
 * Deprecated editor offering a menu item that applies SetTransformAction to the current selection.
 * The item is enabled only when at least one selected VisualMember lacks rectangular bounds. It is
 * built in the constructor, but updateObjectMenu adds nothing to the menu, and getComponents
 * returns a single empty row.
 */
package com.t4l.editor;

import com.t4l.action.LockedException;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.tree.DocumentNode;
import com.t4l.util.Strings;
import com.t4l.visual.VisualMember;
import com.t4l.visual.action.SetTransformAction;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuItem;

@Deprecated
public class MemberTransformEditor extends Editor
{
  JMenuItem menuItem;

  public MemberTransformEditor (ApplicationFrame appFrame)
  {
    super (appFrame);
    menuItem = new JMenuItem (Strings.Get ("MemberTransformEditor.RemoveRotationSkewing"));
    menuItem.addActionListener (actionListener);
  }
  
  @Override
  public UpdateModel createUpdateModel ()
  {
    return new DefaultUpdateModel (this, new Class[] { SetTransformAction.class });
  }

	@Override
	public void updateObjectMenu (JMenu objectMenu)
	{
	}

	@Override
	public boolean acceptsSelection ()
	{
		return acceptsLeadingSelection ();
	}

	@Override
	public boolean acceptsObject (DocumentNode obj)
	{
		if (obj instanceof VisualMember)
		  return true;
		return false;
	}
	
	@Override
	public void updateComponents ()
	{
	  // The item is enabled if any selected member reports non-rectangular bounds. An empty
	  // selection, or one with only rectangular members, disables it.
	  boolean enable = false;
      
		Object[] obj = selectionModel.getSelection ();
		for (int i = 0; i < obj.length; i++)
		{
			if (obj[i] instanceof VisualMember)
			{
			  VisualMember m = (VisualMember)obj[i];
			  if (! m.hasRectangularBounds ()) enable = true;
			}
		}
    menuItem.setEnabled (enable);
	}

	@Override
	public JComponent[][] getComponents ()
	{
		return new JComponent[][] { new JComponent[] { } };
	}

	/**
	 * Passes the whole selection to SetTransformAction; a LockedException is swallowed, so nothing
	 * is shown when the action cannot run.
	 */
	ActionListener actionListener = new ActionListener ()
	{
		public void actionPerformed (ActionEvent e)
		{
			DocumentEditor docEditor = getDocumentEditor();
			DocumentNode[] selection = selectionModel.getSelection ();
			try
			{
				SetTransformAction action = new SetTransformAction (docEditor, selection);
				docEditor.getActionManager ().perform (action);
			}
			catch (LockedException ex)
			{}
		}
	};
	
}
