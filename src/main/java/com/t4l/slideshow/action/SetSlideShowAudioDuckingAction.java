/*
 * Turns audio ducking on or off in the slide-show settings and restores the prior value on undo.
 * doWork reads the current flag into oldDuckingValue before writing the new one, so undoWork
 * relies on doWork having run first. Unlike the volume and audio-file actions, it does not
 * override getRequiredLocks.
 */
package com.t4l.slideshow.action;

import com.t4l.action.Action;
import com.t4l.action.LockedException;
import com.t4l.slideshow.VisualCanvasSlideShowSettings;
import com.t4l.slideshow.editor.SlideShowAudioEditor;
import com.t4l.swing.TaskDescription;

public class SetSlideShowAudioDuckingAction extends SlideShowEditorAction {


	/**serialID */
	private static final long serialVersionUID = 1L;

	
	boolean oldDuckingValue;
	boolean newDuckingValue;

	public SetSlideShowAudioDuckingAction(InitiatingActionContext context,
			boolean newDuckingValue) throws LockedException {
		super(context);
		this.newDuckingValue = newDuckingValue;
	}
	
	@Override
	protected boolean concatenateAfter(ActionContext context, Action earlierAction) {
		return false;
	}

	@Override
	protected void doWork(ActionContext context, TaskDescription taskDescription)
			throws Exception {

		VisualCanvasSlideShowSettings settings = SlideShowAudioEditor
				.getSlideShowSettings(context.getDocumentEditor());

		// Recorded on every doWork, so a redo captures whatever value is current at that time.
		this.oldDuckingValue = settings.isDucking();

		settings.setDucking(newDuckingValue);
	}

	@Override
	protected void undoWork(ActionContext context, TaskDescription taskDescription)
			throws Exception {

		VisualCanvasSlideShowSettings settings = SlideShowAudioEditor
				.getSlideShowSettings(context.getDocumentEditor());

		settings.setDucking(oldDuckingValue);
	}

}
