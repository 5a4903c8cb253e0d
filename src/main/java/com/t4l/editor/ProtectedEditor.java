/*
 * Offers a "protect" check box in the object menu and in the right-click menu for visual
 * components; toggling it performs a SetProtectedAction through the document's action manager. The
 * check state mirrors isSelectionProtected, which is true when every top-level selected node is a
 * protected visual component. valueIsAdjusting is raised while the code sets the check state, so
 * the object-menu listener skips those calls and acts only on user clicks. The update model
 * watches SetProtectedAction, so performing it refreshes the check box.
 */
package com.t4l.editor;

import com.t4l.action.LockedException;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.DocumentManager;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.error.ErrorManager;
import com.t4l.i18n.LocalizedCheckBoxMenuItem;
import com.t4l.tree.DocumentNode;
import com.t4l.tree.DocumentNodeUtils;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.action.SetProtectedAction;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.Point2D;
import java.util.Locale;

import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JPopupMenu;

public class ProtectedEditor
	extends Editor
{
	/**
	 * Ignores events that occur while valueIsAdjusting is set, so updating the check state never
	 * performs an action.
	 */
	ActionListener menuActionListener = new ActionListener()
	{
		public void actionPerformed(ActionEvent e)
		{
			if (!valueIsAdjusting && e.getSource() == protectItem)
			{
				setProtected(protectItem.isSelected());
			}
		}
	};

	boolean valueIsAdjusting = false;
	LocalizedCheckBoxMenuItem protectItem =
		new LocalizedCheckBoxMenuItem("ProtectEditor.ProtectMenu");
	
	LocalizedCheckBoxMenuItem protectContextualItem;

	public void setProtected(boolean b)
	{
		setProtected(this.getDocumentEditor(), b);
	}
	
	/**
	 * If the document is locked, the stack trace is printed and no action is performed.
	 */
	public static void setProtected(DocumentEditor doce, boolean b)
	{
		try
		{
			SetProtectedAction action =
				new SetProtectedAction(doce.getActionManager().newActionContext(), b);

			doce.getActionManager().perform(action);
		}
		catch (LockedException ex)
		{
			ex.printStackTrace();
		}
			
	}
	
	public ProtectedEditor(ApplicationFrame<?> docFrame)
	{
		super(docFrame);
		protectItem.addActionListener(menuActionListener);
	}

	@Override
	public UpdateModel createUpdateModel()
	{
		return new DefaultUpdateModel(this, new Class[] { SetProtectedAction.class });
	}
	/**
	 * Adds the item only when shouldShow allows it. An error while reading the state is logged,
	 * and the flag is reset in finally so that later user clicks are not ignored.
	 */
	@Override
	public void updateObjectMenu(JMenu menu)
	{
		if (!shouldShow())
		{
			return;
		}

		try
		{
			valueIsAdjusting = true;
			protectItem.setSelected(isSelectionProtected());
			menu.add(protectItem);
		}
		catch (Exception ex)
		{
			System.err.println("Error setting up protected menu options...");
			ErrorManager.println(ex);
		}
		finally
		{
			valueIsAdjusting = false;
		}
	}

	@Override
	public void updateEditorLocale(Locale locale)
	{
		protectItem.updateLocale(locale);
		if (protectContextualItem != null)
		{
			protectContextualItem.updateLocale(locale);
		}
	}
	
	@Override
	public boolean acceptsSelection()
	{
		return acceptsLeadingSelection();
	}

	@Override
	public boolean acceptsObject(DocumentNode obj)
	{
		return obj instanceof VisualComponent;
	}

	@Override
	public JComponent[][] getComponents()
	{
		return new JComponent[][] { new JComponent[0] };
	}

	@Override
	public void updateComponents()
	{
		while (protectItem == null)
		{
			try
			{
				Thread.sleep(50);
			}
			catch (Exception ex)
			{
				Thread.yield();
			}
		}

		try
		{
			valueIsAdjusting = true;
			protectItem.setSelected(isSelectionProtected());
		}
		finally
		{
			valueIsAdjusting = false;
		}
	}

	protected boolean isShowingContextualItem()
	{
		return true;
	}
	
	/**
	 * Holds the node last right-clicked, so the listener, which is created only once, can select
	 * that node before applying protection.
	 */
	DocumentNode[] contextualArray = new DocumentNode[0];
	
	@Override
	public void updateContextualMenu(JPopupMenu menu, 
			DocumentNode clickedObject, Point2D p)
	{
		if (!isShowingContextualItem())
		{
			return;
		}
		
		// Replaced on every popup so that the single listener always reads the latest clicked
		// node.
		contextualArray = new DocumentNode[] { clickedObject };
		
		if (protectContextualItem == null)
		{
			protectContextualItem =
				new LocalizedCheckBoxMenuItem("ProtectEditor.ProtectMenu");

			ActionListener actionListener = new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					Object src = e.getSource();
					// Selecting the clicked node first makes setProtected act on it even when the
					// popup opened away from the current selection.
					select(contextualArray, false);						
					if (src == protectContextualItem)
					{
						setProtected(protectContextualItem.isSelected());
					}
				}
			};

			protectContextualItem.addActionListener(actionListener);
		}		
		
		if (clickedObject instanceof VisualComponent)
		{
			// The check state reflects the selection as it stands while the menu is built.
			protectContextualItem.setSelected(isSelectionProtected());
			
			if (menu.getComponentCount() > 0)
			{
				menu.addSeparator();
			}
			menu.add(protectContextualItem);
			
			// Locks are checked for the clicked node only; when they are unavailable the item is
			// shown but disabled.
			boolean locksAvailable = areLocksAvailable(contextualArray);
			protectContextualItem.setEnabled(locksAvailable);
		}
	}

	public boolean isSelectionProtected()
	{
		return isSelectionProtected(this.getDocumentManager());
	}
	
	/**
	 * With no document editor, the result is true. An empty selection is also true, since 0 equals
	 * 0. A top-level node that is not a visual component is never counted, so it makes the result
	 * false. For example, three roots with two protected components give 2 ≠ 3, which is false.
	 */
	public static boolean isSelectionProtected(DocumentManager dm)
	{
		DocumentEditor doce = dm.getSelectedDocumentEditor();
		if (doce == null)
		{
			return true;
		}
		DocumentNode[] objects = doce.getSelectionModel().getSelection();
		// Only top-level selected nodes are counted, so children of a selected group do not change
		// the result.
		objects = DocumentNodeUtils.filterRootObjects(objects);

		int protectedCount = 0;
		for (int i = 0; i < objects.length; i++)
		{
			if (!(objects[i] instanceof VisualComponent))
			{
				continue;
			}

			if (((VisualComponent)objects[i]).isProtected())
			{
				protectedCount++;
			}
		}
		
		return protectedCount == objects.length;			
	}	
}
