/*
 * Changes the background sound volume with undo, and locks the volume property of the changed
 * objects. doWork saves the existing volume into oldVolume before writing newVolume. undoWork
 * writes oldVolume back, so that value only means something after doWork.
 */
package com.t4l.slideshow.action;

import com.t4l.action.Action;
import com.t4l.action.LockedException;
import com.t4l.collaboration.locking.DocumentNodeLock;
import com.t4l.collaboration.locking.Lock;
import com.t4l.slideshow.VisualCanvasSlideShowSettings;
import com.t4l.slideshow.editor.SlideShowAudioEditor;
import com.t4l.swing.TaskDescription;

import java.util.Collection;

public class SetSlideShowAudioVolumeAction extends SlideShowEditorAction {

	
	/**
	 * Property name given to lockProperties. It differs from the names used by the audio-file,
	 * duration, looping and transition actions, so each of those edits locks its own property.
	 */
	private static final String VOLUME_LOCK = "Root.SlideShowVolume";
	/**serialID */
	private static final long serialVersionUID = 1L;
	
	/**
	 * Stored as given. No range check is made here, so any float reaches setBackgroundSoundVolume.
	 */
	private final float newVolume;
	private float oldVolume;


	public SetSlideShowAudioVolumeAction(InitiatingActionContext newActionContext,
			float newVolume) throws LockedException {
		super(newActionContext);
		this.newVolume = newVolume;
	}

	
	@Override
	public Collection<? extends Lock> getRequiredLocks(
			ActionContext context) {
		return DocumentNodeLock.lockProperties(VOLUME_LOCK, this.getChangedObjects(context, false));
	}
	
	@Override
	protected boolean concatenateAfter(ActionContext context,
			Action earlierAction) {
		return false;
	}

	@Override
	protected void doWork(ActionContext context, TaskDescription taskDescription)
			throws Exception {
		VisualCanvasSlideShowSettings settings = SlideShowAudioEditor
				.getSlideShowSettings(context.getDocumentEditor());

		this.oldVolume = settings.getBackgroundSoundVolume();
		settings.setBackgroundSoundVolume(this.newVolume);
	}

	@Override
	protected void undoWork(ActionContext context, TaskDescription taskDescription)
			throws Exception {
		
		VisualCanvasSlideShowSettings settings = SlideShowAudioEditor
				.getSlideShowSettings(context.getDocumentEditor());
		settings.setBackgroundSoundVolume(this.oldVolume);
	}

}
