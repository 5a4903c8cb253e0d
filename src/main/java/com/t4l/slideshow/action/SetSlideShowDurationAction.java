/*
 * Changes the default slide duration, whether slides advance manually, or both, with undo. Either
 * argument may be null to leave that setting alone. doWork only writes and records a setting whose
 * new value is non-null, and undoWork only restores a setting whose old value was recorded. Locks
 * go on the duration property of the changed objects.
 */
package com.t4l.slideshow.action;

import com.t4l.action.Action;
import com.t4l.action.LockedException;
import com.t4l.collaboration.locking.DocumentNodeLock;
import com.t4l.collaboration.locking.Lock;
import com.t4l.slideshow.VisualCanvasSlideShowSettings;
import com.t4l.slideshow.editor.SlideShowDurationEditor;
import com.t4l.swing.TaskDescription;

import java.util.Collection;

public class SetSlideShowDurationAction extends SlideShowEditorAction {
	/** serialID */
	private static final long serialVersionUID = 1L;
	public static final String DURATION_LOCK = "Root.SlideShowDuration";

	/**
	 * Boxed types so that null can mean "leave this setting unchanged".
	 */
	final Boolean newManually;
	final Long newDuration;

	Boolean oldManually;
	/**
	 * Both stay null until doWork records them, and a null makes undoWork skip that setting. For
	 * example, new SetSlideShowDurationAction(ctx, null, 5000L) records only oldDuration. Undo
	 * then resets the duration and leaves the manual flag as it is.
	 */
	Long oldDuration;

	public SetSlideShowDurationAction(InitiatingActionContext context,
			Boolean manually, Long duration) throws LockedException {
		super(context);

		this.newManually = manually;
		this.newDuration = duration;
	}

	@Override
	public Collection<? extends Lock> getRequiredLocks(
			ActionContext actionContext) {
		return DocumentNodeLock.lockProperties(DURATION_LOCK,
				this.getChangedObjects(actionContext, false));
	}

	@Override
	protected boolean concatenateAfter(ActionContext context,
			Action earlierAction) {
		return false;
	}

	@Override
	protected void doWork(ActionContext context,
			TaskDescription taskDescription) throws Exception {

		VisualCanvasSlideShowSettings currentSettings = SlideShowDurationEditor
				.getSlideShowSettings(context.getDocumentEditor());

		if (newDuration != null) {
			// Read just before the write so undo gets the value this action replaced.
			oldDuration = currentSettings.getDefaultSlideDurationInMillis();
			currentSettings.setDefaultSlideDurationInMillis(newDuration);
		}

		if (newManually != null) {
			oldManually = currentSettings.isChangingManually();

			currentSettings.setChangingManually(this.newManually);
		}
	}

	@Override
	protected void undoWork(ActionContext context,
			TaskDescription taskDescription) throws Exception {
		VisualCanvasSlideShowSettings currentSettings = SlideShowDurationEditor
				.getSlideShowSettings(context.getDocumentEditor());

		if (oldDuration != null) {
			currentSettings.setDefaultSlideDurationInMillis(oldDuration);
		}

		if (oldManually != null) {
			currentSettings.setChangingManually(oldManually);
		}

	}

}
