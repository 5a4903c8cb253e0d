/*
 * Changes the alpha of every HasTransparency node among the given nodes as an undoable action. The
 * constructor filters the nodes down to HasTransparency instances, rejects an empty result, and
 * sets the selection after the action to the selection before it. doWork records each object's
 * alpha once and then sets the new value on all of them. undoWork puts the recorded values back by
 * position, and concatenateAfter carries the earlier action's recorded values forward.
 */
package com.t4l.visual.action;

import com.t4l.action.Action;
import com.t4l.action.AsynchronousAction;
import com.t4l.action.LockedException;
import com.t4l.awt.HasTransparency;
import com.t4l.swing.TaskDescription;
import com.t4l.tree.DocumentNode;
import com.t4l.tree.DocumentNodeUtils;

/**
 * Class that provides an undoable action for changing the transparency of objects.
 */
public class SetTransparencyAction extends AsynchronousAction {
	private static final long serialVersionUID = 1l;
	//~ Instance fields ****************************************************************************

	Float newTransparency;
	/**
	 * Holds one entry per changed object, in the order getChangedObjects returns them, and stays
	 * null until the first doWork.
	 */
	Float [] oldTransparencies;

	//~ Constructors *******************************************************************************

	/**
	 * Convenience constructor which also accepts a float.
	 */
	public SetTransparencyAction(InitiatingActionContext context, DocumentNode [] obj, float newTransparency, Object eventKey) throws LockedException {
		this(context, obj, new Float(newTransparency), eventKey);
	}

	public SetTransparencyAction(InitiatingActionContext context, DocumentNode [] obj, Float newTransparency, Object eventKey) throws LockedException {
		super(context, isolateTransparentObjects(obj), eventKey);
		this.newTransparency = newTransparency;

		// The nodes were already filtered before the super call, so a selection with no
		// HasTransparency nodes fails here.
		if (getChangedObjects(context).length == 0) {
			throw new IllegalArgumentException(
			  "Illegal attempt to change the transparency when there are no visual members provided.");
		}

		setSelectionAfterAction(getSelectionBeforeAction(context));
	}

	public static DocumentNode[] isolateTransparentObjects(DocumentNode [] array) {
		return DocumentNodeUtils.isolateInstancesOf(array, HasTransparency.class);
	}


	//~ Methods ************************************************************************************

	public boolean concatenateAfter(ActionContext context, Action earlierAction) {
		// The cast throws ClassCastException if the earlier action is not a SetTransparencyAction;
		// the merged action undoes to the earlier action's starting alphas.
		SetTransparencyAction previous = (SetTransparencyAction) earlierAction;

		// Keep our newTransparency, but take the old values from the earlier action
		oldTransparencies = previous.oldTransparencies;

		return true;
	}

	public void doWork(ActionContext context, TaskDescription pi) {
		Object[] obj = getChangedObjects(context);
		// Alphas are captured only on the first run, so a redo keeps the pre-action values, and
		// values taken over by concatenateAfter are not overwritten.
		if (oldTransparencies == null) {
			oldTransparencies = new Float[obj.length];
			for (int i=0;i<obj.length;i++) {
				oldTransparencies[i] = new Float( ((HasTransparency)obj[i]).getAlpha() );
			}
		}

		for (int i=0;i<obj.length;i++) {
			((HasTransparency)obj[i]).setAlpha( newTransparency );
		}
	}

	/**
	 * Values are restored by index, so this depends on getChangedObjects returning the same
	 * objects in the same order as during doWork.
	 */
	public void undoWork(ActionContext context, TaskDescription pi) {
		Object[] obj = getChangedObjects(context);
		for (int i=0;i<obj.length;i++) {
			((HasTransparency)obj[i]).setAlpha( oldTransparencies[i] );
		}
	}

}
