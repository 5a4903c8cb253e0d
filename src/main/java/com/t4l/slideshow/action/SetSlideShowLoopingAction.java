/*
 * Sets whether the slide show loops, and locks the looping property of the changed objects. No
 * earlier value is stored. doWork writes newLooping and undoWork writes its negation rather than a
 * recorded state.
 */
package com.t4l.slideshow.action;

import com.t4l.action.Action;
import com.t4l.action.LockedException;
import com.t4l.collaboration.locking.DocumentNodeLock;
import com.t4l.collaboration.locking.Lock;
import com.t4l.slideshow.editor.SlideShowDurationEditor;
import com.t4l.swing.TaskDescription;

import java.util.Collection;

public class SetSlideShowLoopingAction extends SlideShowEditorAction {

	private static final String LOOPING_LOCK ="Root.SlideShowLooping";

	/**serialID */
	private static final long serialVersionUID = 1L;
	
	/**
	 * The only state this action holds. Because it is final, every doWork writes the same value
	 * and every undoWork writes its negation, however often they run.
	 */
	final boolean newLooping;

	public SetSlideShowLoopingAction(InitiatingActionContext context,
			boolean looping) throws LockedException {
		super(context);

		this.newLooping = looping;
	}

	@Override
	public Collection<? extends Lock> getRequiredLocks(ActionContext context) {
		return DocumentNodeLock.lockProperties(LOOPING_LOCK, this.getChangedObjects(context, false));
	}
	
	@Override
	protected boolean concatenateAfter(ActionContext context,
			Action earlierAction) {
		return false;
	}

	@Override
	protected void doWork(ActionContext context, TaskDescription taskDescription)
			throws Exception {

		// Settings are fetched through SlideShowDurationEditor, as in the duration action.
		SlideShowDurationEditor.getSlideShowSettings(context.getDocumentEditor()).setLooping(newLooping);
	}

	@Override
	protected void undoWork(ActionContext context,
			TaskDescription taskDescription) throws Exception {
		
		// Undo restores the opposite of the value that was set
		SlideShowDurationEditor.getSlideShowSettings(context.getDocumentEditor()).setLooping(!newLooping);
	}

}
