/*
 * Replaces every slide-show setting at once with a snapshot taken at construction, and undoes by
 * assigning back a snapshot of the settings as they were just before doWork. Both steps fetch the
 * settings object from the document editor each time rather than holding it.
 */
package com.t4l.slideshow.action;

import com.t4l.action.Action;
import com.t4l.action.LockedException;
import com.t4l.slideshow.VisualCanvasSlideShowSettings;
import com.t4l.slideshow.editor.SlideShowDurationEditor;
import com.t4l.swing.TaskDescription;

public class ReplaceSettingsSlideShowAction extends SlideShowEditorAction {

	/** serialID */
	private static final long serialVersionUID = 1L;
	final VisualCanvasSlideShowSettings newSettings;
	VisualCanvasSlideShowSettings oldSettings;

	public ReplaceSettingsSlideShowAction(InitiatingActionContext context,
			VisualCanvasSlideShowSettings settings) throws LockedException {
		super(context);
		// Cloned so that later edits to the caller's settings object do not change what this
		// action applies.
		this.newSettings = settings.cloneSettings();
	}

	@Override
	protected boolean concatenateAfter(ActionContext context,
			Action earlierAction) {
		return false;
	}

	@Override
	protected void doWork(ActionContext context, TaskDescription taskDescription)
			throws Exception {
		VisualCanvasSlideShowSettings currentSettings = SlideShowDurationEditor
				.getSlideShowSettings(context.getDocumentEditor());
		// The copy must be taken before assign mutates currentSettings, or undo would get the new
		// values.
		oldSettings = currentSettings.cloneSettings();
		
		currentSettings.assign(newSettings);
	}

	@Override
	protected void undoWork(ActionContext context, TaskDescription taskDescription)
			throws Exception {
		VisualCanvasSlideShowSettings currentSettings = SlideShowDurationEditor
				.getSlideShowSettings(context.getDocumentEditor());
		
		currentSettings.assign(oldSettings);
	}

}
