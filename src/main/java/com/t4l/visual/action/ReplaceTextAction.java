/*
 * Replaces the whole paragraph of one text box and restores it on undo. On its first run, doWork
 * saves the old paragraph and selection; undoWork puts them back. concatenateAfter takes that
 * saved state from the earlier action, so several merged edits undo together to the state before
 * the first one. Both directions clear the selection, swap the paragraph, set the new selection,
 * mark the box dirty, recheck spelling and notify the text rules over the full text length.
 */
package com.t4l.visual.action;

import com.t4l.action.Action;
import com.t4l.action.AsynchronousAction;
import com.t4l.action.LockedException;
import com.t4l.swing.TaskDescription;
import com.t4l.text.Paragraph;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualTextBox;
import com.t4l.visual.text.TextRules;

import java.text.AttributedString;

/**
 * A transaction from the visual system that replaces the text
 * in a VisualTextBox with new text.
 */
public class ReplaceTextAction extends AsynchronousAction
{
	private static final long serialVersionUID = 1L;

	/**
	 * A value of -1 means no selection is given; the shorter constructors pass -1, -1 for the new
	 * selection.
	 */
	int newSelectionStart = -1, newSelectionEnd = -1, oldSelectionStart = -1, oldSelectionEnd = -1;
	Paragraph newText, oldText;

	public ReplaceTextAction(InitiatingActionContext context, VisualTextBox object, AttributedString newText)
			throws LockedException
	{
		this(context, object, newText, -1, -1, null);
	}

	public ReplaceTextAction(InitiatingActionContext context, VisualTextBox object, AttributedString newText,
			Object eventKey) throws LockedException
	{
		this(context, object, newText, -1, -1, eventKey);
	}

	/**
	 * Constructs a text replacement action.
	 */
	public ReplaceTextAction(InitiatingActionContext context, VisualTextBox object, AttributedString newText,
			int newSelectionStart, int newSelectionEnd, Object eventKey) throws LockedException
	{
		this(context, object, new Paragraph(newText), newSelectionStart, newSelectionEnd, eventKey);
	}

	/**
	 * Constructs a text replacement action.
	 */
	public ReplaceTextAction(InitiatingActionContext context, VisualTextBox object, Paragraph newText,
			int newSelectionStart, int newSelectionEnd, Object eventKey) throws LockedException
	{
		super(context, new DocumentNode[] { object }, eventKey);
		// Stores a clone rather than the caller's own paragraph object.
		this.newText = (Paragraph) newText.clone();
		this.newSelectionStart = newSelectionStart;
		this.newSelectionEnd = newSelectionEnd;
	}

	/**
	 * Do the work for this action.
	 *
	 * @param context The action context.
	 * @param taskDescription For progress reporting on long operations.
	 */
	protected void doWork(ActionContext context, TaskDescription taskDescription) throws Exception
	{
		VisualTextBox textBox = (VisualTextBox) getChangedObjects(context)[0];
		// oldText is null only on the first run, so a redo keeps the snapshot taken before the
		// first change.
		if (oldText == null)
		{
			oldText = (Paragraph) textBox.getTextBox().getParagraph().clone();
			int[] selection = textBox.getSelection();
			// Puts the selection ends in order: a selection of [7, 3] gives start 3 and end 7. If
			// the smaller end is negative, as in [-1, 5], both become 5.
			oldSelectionStart = Math.min(selection[0], selection[1]);
			oldSelectionEnd = Math.max(selection[0], selection[1]);
			if (oldSelectionStart < 0)
			{
				oldSelectionStart = oldSelectionEnd;
			}
		}

		// Clears the selection first, so no selection from the old paragraph stays set while the
		// new paragraph goes in.
		textBox.setSelection(-1, -1);
		textBox.getTextBox().setParagraph(newText);
		textBox.setSelection(newSelectionStart, newSelectionEnd);
		textBox.setDirty(true);
		textBox.checkSpelling();
		TextRules.get().textInserted(textBox, textBox.getCanvas(), 0, textBox.getTextLength());
	}

	/**
	 * Undo the work for this action.
	 *
	 * @param context The action context.
	 * @param taskDescription For progress reporting on long operations.
	 */
	protected void undoWork(ActionContext context, TaskDescription taskDescription) throws Exception
	{
		VisualTextBox textBox = (VisualTextBox) getChangedObjects(context)[0];
		textBox.setSelection(-1, -1);
		textBox.getTextBox().setParagraph(oldText);
		textBox.setSelection(oldSelectionStart, oldSelectionEnd);
		textBox.setDirty(true);
		textBox.checkSpelling();
		TextRules.get().textInserted(textBox, textBox.getCanvas(), 0, textBox.getTextLength());
	}

	protected boolean concatenateAfter(ActionContext context, Action earlierAction)
	{
		ReplaceTextAction r = (ReplaceTextAction) earlierAction;
		// The cast assumes the earlier action is also a ReplaceTextAction. Keeping its saved state
		// lets one undo return to the text before the whole merged run.
		oldText = r.oldText;
		oldSelectionStart = r.oldSelectionStart;
		oldSelectionEnd = r.oldSelectionEnd;
		return true;
	}
}
