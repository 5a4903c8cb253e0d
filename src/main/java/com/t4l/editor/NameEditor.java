/*
 * Renames selected visual components through a menu item. The handler locks the selected nodes,
 * asks for a new name in a dialog prefilled with the leading selection's name, and applies that
 * name to every selected node with one SetNameAction. Locks are taken under a random transaction
 * ID and released in a finally block, so early returns and a cancel still free them. Dialog
 * strings are reloaded when the locale changes.
 */
package com.t4l.editor;

import com.t4l.UserCancelledException;
import com.t4l.collaboration.locking.DocumentNodeLock;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.i18n.LocalizedMenuItem;
import com.t4l.swing.CustomInputDialog;
import com.t4l.tree.DocumentNode;
import com.t4l.tree.action.ChangeOrderAction;
import com.t4l.util.Strings;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.action.SetNameAction;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Collection;
import java.util.Locale;
import java.util.Random;

import javax.swing.JComponent;
import javax.swing.JMenu;

public class NameEditor extends Editor
{
	String DIALOG_MSG = Strings.Get ("NameEditor.EditNameDialogLabel");
  
	String DIALOG_TITLE = Strings.Get ("NameEditor.EditNameDialogTitle");
  
  String editMemberMenu = Strings.Get ("NameEditor.EditNameMenu");

	LocalizedMenuItem editTag;

	/**
	 * Does nothing with an empty selection or when the locks cannot be acquired. The locks are
	 * taken before the leading node is checked, and that check's early return still releases them.
	 */
	public void changeName ()
	{
		DocumentEditor docEditor = getDocumentEditor();
		DocumentNode[] objs = selectionModel.getSelection ();

		if (objs.length < 1)
			return;

		// Acquire locks on selected members.
		long transactionID = new Random().nextLong();
		Collection<? extends DocumentNodeLock.LockProperties> locks = DocumentNodeLock.lockProperties (objs);
		boolean locksAcquired = getDocumentEditor().getActionManager ().acquireLocks (transactionID, locks);
		if (!locksAcquired) return;
		try
		{
    		Object lead = selectionModel.getLeadingSelection ();
    		if (!(lead instanceof VisualComponent)) return;
    		String oldValue = ((VisualComponent)lead).getName ();
    		
    		String msg = DIALOG_MSG;
    		String title = DIALOG_TITLE;
    
  			
  			CustomInputDialog nameEditorDialog = new CustomInputDialog (docEditor.getRootFrame(), title, msg, oldValue);
    		Object newValue = nameEditorDialog.getText ();
    		// A return value of -1 or 0 counts as cancel. Since changeName declares no throws
    		// clause, UserCancelledException is unchecked and leaves this method after the finally
    		// block releases the locks.
    		if (nameEditorDialog.getReturnVal () == -1 || nameEditorDialog.getReturnVal () == 0)
				{
				throw new UserCancelledException ();
				}
    		
    		if (newValue == null) return;
    		
    		try
    		{
    			// The current time serves as the action's event key. Any exception from building
    			// or performing the action is printed rather than propagated.
    			Long key = new Long (System.currentTimeMillis ());
    			
    			SetNameAction action = new SetNameAction (docEditor.getActionManager ().newActionContext (), objs, newValue.toString (), key);
    			docEditor.getActionManager ().perform (action);
    		}
    		catch (Exception ex)
    		{
    			ex.printStackTrace ();
    		}
		}
		finally
		{
		  getDocumentEditor().getActionManager ().releaseLocks (transactionID, locks);
		}
	}

  /**
   * Field initializers, including actionListener, run after super and before this body, so the
   * listener is non-null when attached. getEditMenuItem is overridable and runs during
   * construction, before any subclass fields are set.
   */
  public NameEditor (ApplicationFrame appFrame)
  {
    super (appFrame);
    editTag = getEditMenuItem();
    editTag.addActionListener (actionListener);
  }
	
  @Override
  public UpdateModel createUpdateModel ()
  {
    return new DefaultUpdateModel (this, new Class[] { ChangeOrderAction.class, SetNameAction.class });
  }
 
  /* Subclasses may override this method to supply a different edit menu item.
   */
  protected LocalizedMenuItem getEditMenuItem ()
  {
    return makeMenuItem (null, null, true, "NameEditor.EditNameMenu");
  }
	
	@Override
	public boolean acceptsSelection ()
	{
		return acceptsLeadingSelection ();
	}

	@Override
	public boolean acceptsObject (DocumentNode obj)
	{
  	if (obj instanceof VisualComponent)
			return true;
		return false;
	}

	@Override
	public JComponent[][] getComponents ()
	{
		return new JComponent[][] { new JComponent[] { } };
	}
  
  @Override
  public void updateComponents ()
  {
  }
  
  @Override
  public void updateObjectMenu (JMenu objectMenu)
  {
    // A separator is added only when the menu already holds items, so the rename item never opens
    // the menu with a line.
    if (objectMenu.getItemCount () > 0) objectMenu.addSeparator ();
    objectMenu.add (editTag);
  }
  
  @Override
  public void updateEditorLocale (Locale l)
  {
    editTag.updateLocale (l);
    
		// Re-reads the dialog strings for the new locale, replacing any values set through
		// setDialogMessage or setDialogTitle.
		DIALOG_MSG = Strings.Get ("NameEditor.EditNameDialogLabel");
    
		DIALOG_TITLE = Strings.Get ("NameEditor.EditNameDialogTitle");
  }
  
	public String getDialogMessage ()
	{
		return DIALOG_MSG;
	}

	public void setDialogMessage (String dialog_msg)
	{
		DIALOG_MSG = dialog_msg;
	}

	public String getDialogTitle ()
	{
		return DIALOG_TITLE;
	}

	public void setDialogTitle (String dialog_title)
	{
		DIALOG_TITLE = dialog_title;
	}

  public String getMenuString ()
  {
    return editMemberMenu;
  }

  public void setMenuString (String editMemberMenu)
  {
    this.editMemberMenu = editMemberMenu;
    // Also updates the menu item's text; editTag is null only before the constructor assigns it.
    if (editTag != null) editTag.setText (editMemberMenu);
  }

	ActionListener actionListener = new ActionListener ()
	{
		public void actionPerformed (ActionEvent e)
		{
			Object src = e.getSource ();
			if (src == editTag)
				changeName ();
		}
	};
}
