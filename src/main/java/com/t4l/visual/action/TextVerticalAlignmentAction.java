/*
 * Sets the vertical alignment of a set of text boxes to one checked value, and on undo gives each
 * box back its earlier alignment. The first doWork run records every box's alignment in a table
 * keyed by box ID. Later runs reuse that table, so undo always returns the values seen before the
 * first run.
 */
package com.t4l.visual.action;

import com.t4l.action.Action;
import com.t4l.action.AsynchronousAction;
import com.t4l.action.LockedException;
import com.t4l.swing.TaskDescription;
import com.t4l.visual.VisualTextBox;

import java.util.Hashtable;

import javax.swing.SwingConstants;

public class TextVerticalAlignmentAction extends AsynchronousAction {
	
	private static final long serialVersionUID = 1L;

	/**
	 * The alignment to apply. The constructor limits it to the four accepted values.
	 */
	int newAlignment;

	/**
	 * Maps box ID to the alignment it had before the first doWork. It stays null until doWork
	 * runs, which undoWork depends on.
	 */
	Hashtable<Long, Integer> originals;

	public TextVerticalAlignmentAction(InitiatingActionContext context, VisualTextBox[] fb, int newAlignment)
			throws LockedException {
		super(context, fb);
		
		// Any other value, for example SwingConstants.LEFT, is rejected before the field is set.
		if (newAlignment != SwingConstants.TOP && newAlignment != SwingConstants.BOTTOM
				&& newAlignment != SwingConstants.CENTER && newAlignment != VisualTextBox.ALIGN_VERTICAL_JUSTIFIED) {
			throw new IllegalArgumentException(
					"The alignment must be SwingConstants.TOP, SwingConstants.BOTTOM, SwingConstants.CENTER, or VisualTextBox.ALIGN_VERTICAL_JUSTIFIED.");
		}
		
		this.newAlignment = newAlignment;
	}

	@Override
	protected boolean concatenateAfter(ActionContext context, Action priorAction) {
		return false;
	}

	@Override
	protected void doWork(ActionContext context, TaskDescription task) throws Exception {
		Object[] fb = getChangedObjects(context);
		
		// Only the first run records values. If a repeated run recorded them again, it would store
		// the new alignment as the original, and undo would then restore nothing.
		if (originals == null) {
			originals = new Hashtable<Long, Integer>();
			
			for (int i = 0; i < fb.length; ++i) {
				VisualTextBox tb = (VisualTextBox) fb[i];
				originals.put(new Long(tb.getID()), new Integer(tb.getVerticalAlignment()));
			}
		}
		for (int i = 0; i < fb.length; ++i) {
			VisualTextBox tb = (VisualTextBox) fb[i];
			tb.setVerticalAlignment(newAlignment);
		}
	}

	@Override
	protected void undoWork(ActionContext context, TaskDescription task) throws Exception {
		Object[] fb = getChangedObjects(context);

		for (int i = 0; i < fb.length; ++i) {
			VisualTextBox tb = (VisualTextBox) fb[i];
			// Each changed box must have been recorded by doWork, or the lookup yields null.
			Integer original = originals.get(new Long(tb.getID()));
			
			tb.setVerticalAlignment(original.intValue());
		}
	}
}
