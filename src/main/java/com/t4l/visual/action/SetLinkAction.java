/*
 * Sets hyperlink attributes on visual components as an undoable action. Values arrive as a
 * name-to-value table, or a single pair wrapped by createTable, and are loaded into a clone of
 * each component's link or into a new Hyperlink. getChangedObjects redirects a member inside a
 * button group to that group, and a scroll pane wrapping one text box to the text box. The first
 * doWork snapshots the prior state for undoWork, and concatenateAfter reuses the earliest
 * snapshot.
 */
package com.t4l.visual.action;

import com.t4l.action.Action;
import com.t4l.action.LockedException;
import com.t4l.html.Hyperlink;
import com.t4l.swing.TaskDescription;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualGroup;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualScrollPane;
import com.t4l.visual.VisualTextBox;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Set;

public class SetLinkAction
	extends Action
{
	Hashtable values;
	Hashtable originals, originalSelections;

	public static VisualComponent[] isolateVisualComponents(Object[] obj)
	{
		int c = 0;
		for (int i = 0; i < obj.length; i++)
			if (obj[i] instanceof VisualComponent)
				c++;
		VisualComponent[] p = new VisualComponent[c];
		c = 0;
		for (int i = 0; i < obj.length; i++)
			if (obj[i] instanceof VisualComponent)
				p[c++] = (VisualComponent)obj[i];
		return p;
	}
	
	/**
	 * A null value fails here with the name as message, at construction rather than when the link
	 * is built.
	 */
	private static Hashtable createTable(String name, Object o)
	{
		if (o == null)
			throw new NullPointerException(name);
		Hashtable values = new Hashtable();
		values.put(name, o);
		return values;
	}

	public SetLinkAction(InitiatingActionContext ac,
		String name, Object o, Object eventKey)
		throws LockedException
	{
		// These constructors take their targets from the current selection.
		this(ac, ac.getSelectionModel().getSelection(), createTable(name, o), eventKey);
	}
	
	public SetLinkAction(InitiatingActionContext ac,
		Hashtable values, Object eventKey)
		throws LockedException
	{
		this(ac, ac.getSelectionModel().getSelection(), values, eventKey);
	}
	
	public SetLinkAction(InitiatingActionContext ac, DocumentNode[] vc,
		String name, Object o, Object eventKey)
		throws LockedException
	{
		this(ac, vc, createTable(name, o), eventKey);
	}
	
	public SetLinkAction(InitiatingActionContext ac, DocumentNode[] vc, Hashtable values,
		Object eventKey)
		throws LockedException
	{
		super(ac, isolateVisualComponents(vc), eventKey);
		this.values = values;
	}

	public DocumentNode[] getChangedObjects(ActionContext context, boolean throwExceptionIfMissing)
	{
		DocumentNode[] p = super.getChangedObjects(context, throwExceptionIfMissing);
		// The set removes duplicates, so two selected members of one button group yield the group
		// once; the result follows HashSet order, not input order.
		Set q = new HashSet(Arrays.asList(p));
		for (int i = 0; i < p.length; i++)
		{
			if (p[i] instanceof VisualMember)
			{
				VisualMember vm = (VisualMember)p[i];
				VisualGroup g = vm.getParentGroup(vm);
				if (g != null && g.isButton())
				{
					q.remove(vm);
					q.add(g);
				}
				else if ((vm instanceof VisualScrollPane)
					&& (vm.getChildCount() == 1)
					&& (vm.getChildAt(0) instanceof VisualTextBox))
				{
					q.remove(vm);
					q.add(vm.getChildAt(0));
				}
			}
		}
		return (DocumentNode[])q.toArray(new VisualComponent[q.size()]);
	}


	protected void doWork(ActionContext context, TaskDescription task)
		throws Exception
	{
		// The selection is kept the same after the action.
		setSelectionAfterAction(getSelectionBeforeAction(context));
		Object[] obj = getChangedObjects(context);
		if (originals == null)
		{
			originals = new Hashtable();
			originalSelections = new Hashtable();
			for (int i = 0; i < obj.length; i++)
			{
				VisualMember c = (VisualMember)obj[i];
				if (c instanceof VisualTextBox)
				{
					VisualTextBox vtb = (VisualTextBox)c;
					// Text boxes are saved whole to a file with their selection and restored whole
					// through readObject and assign; other components save only their link, and a
					// null link is not stored, so undo clears it.
					File file = writeObject(c, true);
					originals.put(new Long(c.getID()), file);
					originalSelections.put(new Long(c.getID()), vtb.getSelection());
				}
				else
				{
					Hyperlink link = c.getLink();
					if (link != null)
						originals.put(new Long(c.getID()), link);
				}
			}
		}
		for (int i = 0; i < obj.length; i++)
		{
			VisualMember c = (VisualMember)obj[i];
			if (c instanceof VisualTextBox)
			{
				VisualTextBox vtb = (VisualTextBox)c;
				// Each run resets the text box to the selection recorded on the first run before
				// the link is set.
				int[] oldSelection = (int[])originalSelections.get(new Long(c.getID()));
				if (oldSelection != null)
				{
					vtb.setSelection(oldSelection[0], oldSelection[1]);
				}
			}
			Hyperlink link = c.getLink();
			// An existing link is cloned before values are loaded, so the instance held in the
			// undo snapshot is never changed.
			if (link == null)
				link = new Hyperlink(values);
			else
			{
				link = (Hyperlink)link.clone();
				link.load(values);
			}
			c.setLink(link);
		}
	}

	protected void undoWork(ActionContext context, TaskDescription task)
		throws Exception
	{
		Object[] obj = getChangedObjects(context);
		for (int i = 0; i < obj.length; i++)
		{
			VisualMember c = (VisualMember)obj[i];
			// Undo repeats the button-group redirect so it looks up the same ID that doWork
			// recorded.
			VisualGroup g = c.getParentGroup(c);
			if (g != null)
				if (g.isButton())
					c = g;
			Object old = originals.get(new Long(c.getID()));
			if (c instanceof VisualTextBox)
			{
				VisualTextBox tb = (VisualTextBox)c;
				tb.assign(readObject((File)old));
				int[] selection = (int[])originalSelections.get(new Long(c.getID()));
				tb.setSelection(selection[0], selection[1]);
			}
			else if (old == null)
				c.setLink(null);
			else
				c.setLink((Hyperlink)((Hyperlink)old).clone());
		}
	}
	
	protected boolean concatenateAfter(ActionContext context, Action earlierAction)
	{
		// Inherits both snapshot tables so one undo returns to the state before the earlier
		// action; the merge always succeeds.
		SetLinkAction slsa = (SetLinkAction)earlierAction;
		originals = slsa.originals;
		originalSelections = slsa.originalSelections;
		return true;
	}
}
