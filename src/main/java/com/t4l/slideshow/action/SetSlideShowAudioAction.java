/*
 * Sets whether the slide show plays background sound and, optionally, which audio file and display
 * name it uses, with undo. When a file is given, it is offered as a published collaboration
 * resource under a fixed key and listed as a required resource. attachPublishedResources then
 * swaps newFile for the published file if one arrives under that key. doWork records the previous
 * enabled flag, file and name before applying the new values, and undoWork writes those back.
 * getRequiredLocks locks one named property on the changed objects.
 */
package com.t4l.slideshow.action;

import com.google.common.collect.Maps;
import com.t4l.action.Action;
import com.t4l.action.LockedException;
import com.t4l.collaboration.locking.DocumentNodeLock;
import com.t4l.collaboration.locking.Lock;
import com.t4l.collaboration.resource.CollaborationResourceGenerator;
import com.t4l.collaboration.resource.FileCollaborationResource;
import com.t4l.io.SerializableFile;
import com.t4l.slideshow.VisualCanvasSlideShowSettings;
import com.t4l.slideshow.editor.SlideShowAudioEditor;
import com.t4l.swing.TaskDescription;

import java.io.File;
import java.io.Serializable;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;

public class SetSlideShowAudioAction extends SlideShowEditorAction {

	/** Serial ID */
	private static final long serialVersionUID = 1L;

	/**
	 * Key shared by getPublishedResources, getRequiredResources and attachPublishedResources; all
	 * three must use the same string for the file to be matched.
	 */
	private static final String SLIDESHOW_BACKGROUND_AUDIO_FILE = "SLIDESHOW_BACKGROUND_AUDIO FILE";
	
	private static final String AUDIO_FILE_LOCK = "Root.SlideShowAudioFile";

	boolean newEnabled;
	String newName;
	/**
	 * Not serialized with the action. hasNewFile is a plain field, so it keeps its value when
	 * newFile does not.
	 */
	transient File newFile;

	boolean hasNewFile = false;

	SerializableFile oldFile;
	boolean oldEnabled;
	String oldName;

	public SetSlideShowAudioAction(InitiatingActionContext context, boolean enabled, File audioFile, String audioFileDisplayName)
			throws LockedException {
		super(context);
		this.newEnabled = enabled;
		this.newName = audioFileDisplayName;
		this.newFile = audioFile;
		// A null audioFile means the current file and name are kept and only the enabled flag
		// changes.
		this.hasNewFile = (newFile != null);
	}
	
	@Override
	public Collection<? extends Lock> getRequiredLocks(
			ActionContext context) {
		return DocumentNodeLock.lockProperties(AUDIO_FILE_LOCK, this.getChangedObjects(context, false));
	}

	@Override
	public Map<String, CollaborationResourceGenerator> getPublishedResources(
			ActionContext context) {
		
		Map<String, CollaborationResourceGenerator> resources = Maps.newHashMap();
		
		if (hasNewFile) {
			resources.put(SLIDESHOW_BACKGROUND_AUDIO_FILE, new FileCollaborationResource(newFile, true, true));
		}
		
		return resources;
	}
	
	@Override
	public List<String> getRequiredResources() {

		if (hasNewFile) {
			return Arrays.asList(SLIDESHOW_BACKGROUND_AUDIO_FILE);
		} else {
			// Without a new file, the action needs only what the base class requires.
			return super.getRequiredResources();
		}
	}


	@Override
	public void attachPublishedResources(Map<String, Serializable> resources)
			throws Exception {

		super.attachPublishedResources(resources);
		
		if (hasNewFile) {
			SerializableFile publishedFile = (SerializableFile) resources.get(SLIDESHOW_BACKGROUND_AUDIO_FILE);
			// If the map lacks the key, newFile keeps its local value.
			if (publishedFile != null) {
				newFile = publishedFile.getFile();
			}
		}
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

		this.oldEnabled = settings.isUsingBackgroundSound();
		File oldFile = settings.getBackgroundSoundFile();
		if (oldFile != null) {
			// Held as a SerializableFile because this field, unlike newFile, is not transient.
			this.oldFile = new SerializableFile(oldFile, false);
			this.oldName = settings.getBackgroundSoundFileName();
		} else {
			// Clearing both fields makes undo take the no-file branch even if values remain from
			// an earlier run.
			this.oldFile = null;
			this.oldName = null;
		}

		settings.setUsingBackgroundSound(newEnabled);

		// With no new file, the current file and name are left as they are.
		if (hasNewFile) {
			settings.setBackgroundSoundFile(newFile, newName);
		}
	}

	@Override
	protected void undoWork(ActionContext context, TaskDescription taskDescription)
			throws Exception {
		VisualCanvasSlideShowSettings settings = SlideShowAudioEditor
				.getSlideShowSettings(context.getDocumentEditor());

		settings.setUsingBackgroundSound(oldEnabled);
		if (oldFile == null) {
			// With no previous file, undo clears the file and passes an empty name.
			settings.setBackgroundSoundFile(null, "");
		} else {
			settings.setBackgroundSoundFile(oldFile.getFile(), oldName);
		}
	}



}
