/*
 * Sets the background fill of every BackgroundFillable node among the changed objects, either to a
 * given color (which also switches the fill on) or by only switching the fill on or off, and can
 * undo it. The first doWork records each such node's active flag and color by node ID, and
 * undoWork restores them. When makeTextBackgroundDirty is set, each text box among the changed
 * objects is marked DIRTY_BACKGROUND and its previous flag is kept for undo. concatenateAfter
 * merges same-type actions by taking over the other action's recorded values.
 */
package com.t4l.awt.action;

import com.t4l.action.Action;
import com.t4l.action.LockedException;
import com.t4l.awt.BackgroundFillable;
import com.t4l.editor.TextBoxEditor;
import com.t4l.swing.TaskDescription;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualTextBox;

import java.awt.Color;
import java.io.Serializable;
import java.util.Hashtable;

public class SetBackgroundFillAction extends Action
{
	private static final long serialVersionUID = 1L;

	/**
	 * Makes two passes: the first counts matches so the result has the exact size, and the second
	 * copies them in input order. Nulls fail instanceof and are dropped. For example, [fillable,
	 * "x", fillable] gives an array of length 2, and an empty input gives an empty array.
	 */
	public static BackgroundFillable[] isolateBackgroundFillables(Object[] array)
	{
		int ctr = 0;

		for (int i = 0; i < array.length; i++)
		{
			if (array[i] instanceof BackgroundFillable)
				ctr++;
		}

		BackgroundFillable[] f = new BackgroundFillable[ctr];
		ctr = 0;

		for (int i = 0; i < array.length; i++)
		{
			if (array[i] instanceof BackgroundFillable)
				f[ctr++] = (BackgroundFillable) array[i];
		}

		return f;
	}

	/**
	 * Fixed by the constructor that was used; it picks the branch in doWork and blocks merges
	 * between different kinds.
	 */
	public final int type;

	/**
	 * Parameters for the new background fill
	 */
	Color newFill;
	boolean newState;
	/**
	 * Both doWork and undoWork read this flag, so it must keep the same value across a do/undo
	 * pair.
	 */
	boolean makeTextBackgroundDirty = true;

	/**
	 * Original fill values and text box dirty flags, used for undo
	 */
	Hashtable<Long, Entry> originals;
	/**
	 * Keyed by text box ID; a missing flag is stored as TRUE.
	 */
	Hashtable<Long, Boolean> wasBackgroundDirtyMap;

	public static final int TYPE_SET_COLOR = 0;
	public static final int TYPE_SET_STATE = 1;

	public SetBackgroundFillAction(InitiatingActionContext context, DocumentNode[] selection, Color newFill, Object eventKey) throws IllegalArgumentException, LockedException
	{
		super(context, selection, eventKey);
		this.newFill = newFill;
		type = TYPE_SET_COLOR;
	}

	public SetBackgroundFillAction(InitiatingActionContext context, DocumentNode[] selection, boolean newState) throws IllegalArgumentException, LockedException
	{
		super(context, selection);
		this.newState = newState;
		type = TYPE_SET_STATE;
	}

	@Override
	public boolean concatenateAfter(ActionContext context, Action action)
	{
		// Merging is refused when the other action is of a different type.
		SetBackgroundFillAction other = (SetBackgroundFillAction) action;
		if (other.type != type)
			return false;

		/**
		 * No need to transfer newFill/newState since this action will set the value to this
		 * concatenated action value
		 */
		originals = other.originals;
		wasBackgroundDirtyMap = other.wasBackgroundDirtyMap;
		return true;
	}

	@Override
	protected boolean isConsideringTree()
	{
		return true;
	}

	@Override
	public void doWork(ActionContext context, TaskDescription taskDescription)
	{
		DocumentNode[] obj = getChangedObjects(context);

		// Values are captured only when nothing is recorded yet, so a redo after an undo keeps the
		// first snapshot instead of capturing the already changed state.
		if (originals == null)
		{
			/**
			 * Gather the original objects in the event we need to undo
			 */
			originals = new Hashtable<>();
			wasBackgroundDirtyMap = new Hashtable<>();

			for (int i = 0; i < obj.length; i++)
			{
				if (obj[i] instanceof BackgroundFillable)
				{
					Entry e = new Entry((BackgroundFillable) obj[i]);

					originals.put(new Long(obj[i].getID()), e);
				}
			}
		}
		for (int i = 0; i < obj.length; i++)
		{
			if (obj[i] instanceof BackgroundFillable)
			{
				if (type == TYPE_SET_STATE)
				{
					((BackgroundFillable) obj[i]).setBackgroundFillActive(newState);
				}
				else
				{
					((BackgroundFillable) obj[i]).setBackgroundFill(newFill);
					((BackgroundFillable) obj[i]).setBackgroundFillActive(true);
				}

			}
		}

		if (makeTextBackgroundDirty)
		{
			/**
			 * If we change the background color then we need to invalidate the background
			 * of the affected text boxes.
			 */
			VisualTextBox[] textBoxes = TextBoxEditor.getTextBoxes(obj);
			for (VisualTextBox textBox : textBoxes)
			{
				Boolean wasDirty = (Boolean) textBox.getValue(TextBoxEditor.DIRTY_BACKGROUND);

				// An unset flag is treated as TRUE, so undo writes TRUE back rather than leaving
				// the flag unset.
				if (wasDirty == null)
					wasDirty = Boolean.TRUE; /* Default value */

				// The prior value is recorded before it is overwritten on the next line.
				wasBackgroundDirtyMap.put(textBox.getID(), wasDirty);
				textBox.setValue(TextBoxEditor.DIRTY_BACKGROUND, Boolean.TRUE);
			}
		}
	}

	public void setMakeTextBackgroundDirty(boolean makeTextBackgroundDirty)
	{
		this.makeTextBackgroundDirty = makeTextBackgroundDirty;
	}

	@Override
	public void undoWork(ActionContext context, TaskDescription taskDescription)
	{
		DocumentNode[] obj = getChangedObjects(context);

		for (int i = 0; i < obj.length; i++)
		{
			if (obj[i] instanceof BackgroundFillable)
			{
				Object key = new Long(obj[i].getID());
				// Uses the same Long ID key that doWork used to record the entry.
				Entry e = originals.get(key);

				e.restore((BackgroundFillable) obj[i]);
			}
		}

		if (makeTextBackgroundDirty)
		{
			VisualTextBox[] textBoxes = TextBoxEditor.getTextBoxes(obj);
			for (VisualTextBox textBox : textBoxes)
			{
				Boolean wasDirty = wasBackgroundDirtyMap.get(textBox.getID());

				// Text boxes with no recorded value keep their current flag.
				if (wasDirty != null)
				{
					textBox.setValue(TextBoxEditor.DIRTY_BACKGROUND, wasDirty);
				}
			}
		}
	}

	/**
	 * Holds one node's fill flag and color; restore writes the flag first, then the color.
	 */
	class Entry implements Serializable
	{
		private static final long serialVersionUID = 1L;

		boolean active;
		Color color;

		public Entry(BackgroundFillable b)
		{
			active = b.isBackgroundFillActive();
			color = b.getBackgroundFill();
		}

		public void restore(BackgroundFillable b)
		{
			b.setBackgroundFillActive(active);
			b.setBackgroundFill(color);
		}
	}
}
