package com.t4l.visual.action;

import com.t4l.action.Action;
import com.t4l.action.AsynchronousAction;
import com.t4l.action.LockedException;
import com.t4l.swing.TaskDescription;
import com.t4l.text.HasText;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualScrollPane;

/**
  * This can be used with any of the text boxes that supports alignment, and
  * its behavior is controlled by similar techniques to other actions, which
  * targets the selection. The alignment value passed in is the value you would
  * like the effected text boxes to have.
  */
public class SetAlignmentAction extends AsynchronousAction {
	private static final long serialVersionUID = 1L;
	// the new alignment
	int newAlignment;
	// the old alignment values
	int[] oldAlignment;

	/**
	 * Sets the value for the alignment to that of the desired parameter
	 * (corresponding to the alignment values on the HasText interface).
	 * 
	 * @param context
	 *            the context to act on
	 * @param alignment
	 *            integer to specify the type of alignment
	 * @throws LockedException
	 *             if lock property could not be acquired
	 */
	public SetAlignmentAction(InitiatingActionContext context, int alignment) throws LockedException {
		this(context, context.getSelectionModel().getSelection(), alignment);
	}

	/**
	 * Sets the value for the alignment to that of the desired parameter
	 * (corresponding to the alignment values on the HasText interface).
	 * 
	 * @param context
	 *            the context to act on
	 * @param obj
	 *            an array of objects to change the alignment for
	 * @param alignment
	 *            integer to specify the type of alignment
	 * @throws LockedException
	 *             if lock property could not be acquired
	 */
	public SetAlignmentAction(InitiatingActionContext context, Object[] obj, int alignment) throws LockedException {
		// The action changes only the HasText nodes. Scroll panes are first replaced by the node
		// they contain.
		super(context, isolateTextBoxes(obj));
		// throw an exception if the there are not valid objects to be changed
		if (getChangedObjects(context).length == 0) {
			throw new IllegalArgumentException("Illegal attempt to change the "
					+ "alignment when there are no text boxes provided.");
		}
		this.newAlignment = alignment;
	}

	/**
	 * This is used to isolate the text box objects from an array of random
	 * objects passed in. Scroll panes in the given array are replaced by
	 * their first child.
	 * 
	 * @param array	given array
	 * @return an array containing all the elements of the input array that are HasText
	 */
	public static DocumentNode[] isolateTextBoxes(Object[] array) {

		// Extract the members from the scroll panes if applicable
		int ctr = 0;
		// This writes back into the caller's array, replacing each scroll pane with its first
		// child.
		for (int i = 0; i < array.length; i++) {
			if (array[i] instanceof VisualScrollPane) {
				array[i] = ((VisualScrollPane) array[i]).getChildAt(0);
			}
			if (array[i] instanceof HasText) {
				ctr++;
			}
		}
		// Two passes are used: the first counts the matches so the result array has exactly the
		// right size.
		DocumentNode[] textBoxes = new DocumentNode[ctr];
		ctr = 0;
		// populate the valid objects array with the text boxes
		for (int i = 0; i < array.length; i++) {
			if (array[i] instanceof HasText) {
				textBoxes[ctr++] = ((DocumentNode) array[i]);
			}
		}
		return textBoxes;
	}

	@Override
	public boolean concatenateAfter(ActionContext context, Action earlierAction) {
		// alignment actions are never merged
		return false;
	}

	@Override
	public void doWork(ActionContext context, TaskDescription taskDescription) {
		Object[] textBoxes = getChangedObjects(context);
		// Isolating again maps any scroll panes among the changed objects to their text boxes,
		// matching the order of oldAlignment.
		textBoxes = isolateTextBoxes(textBoxes);
		// The old alignments are recorded only on the first run, so a redo
		// keeps the original values.
		if (oldAlignment == null) {
			oldAlignment = new int[textBoxes.length];
			for (int i = 0; i < textBoxes.length; i++) {
				oldAlignment[i] = ((HasText) textBoxes[i]).getAlignment();
			}
		}
		// Modify the alignment value for each text box
		for (int i = 0; i < textBoxes.length; i++) {
			((HasText) textBoxes[i]).setAlignment(newAlignment);
		}
	}

	@Override
	public void undoWork(ActionContext context, TaskDescription taskDescription) {
		Object[] textBoxes = getChangedObjects(context);
		textBoxes = isolateTextBoxes(textBoxes);
		// oldAlignment is indexed by position, so undo needs the changed objects in the same order
		// as when they were recorded.
		for (int i = 0; i < textBoxes.length; i++) {
			((HasText) textBoxes[i]).setAlignment(oldAlignment[i]);
		}
	}

}
