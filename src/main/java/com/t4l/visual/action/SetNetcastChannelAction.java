package com.t4l.visual.action;

import com.t4l.action.Action;
import com.t4l.action.LockedException;
import com.t4l.awt.MiscAWT;
import com.t4l.doc.DocumentEditor;
import com.t4l.swing.TaskDescription;
import com.t4l.visual.netcast.VisualNetcast;
import com.t4l.visual.netcast.VisualNetcastChannel;

import java.awt.image.BufferedImage;
import java.io.File;

/**
 * SetNetcastChannelAction:
 * 
 * This action stores the settings of the channel of a Netcast. It
 * stores info like the copyright, name, date, etc. as well as the description.
 * 
 *
 */
public class SetNetcastChannelAction extends Action {

	/**
	 * Static counter read by the constant initializers below. Each constant takes the next value
	 * in declaration order, so TYPE_NAME is 0 and TYPE_PUBLISH_TYPE is 8, and reordering the lines
	 * changes the numbers.
	 */
	private static int ctr = 0;
	public static final int TYPE_NAME = ctr++;
	public static final int TYPE_AUTHOR = ctr++;
	public static final int TYPE_COPYRIGHT = ctr++;
	public static final int TYPE_DESCRIPTION = ctr++;
	public static final int TYPE_EMAIL = ctr++;
	public static final int TYPE_NETCASTIMAGE = ctr++;
	public static final int TYPE_NETCASTLINK = ctr++;
	public static final int TYPE_PUBDATE = ctr++;
	public static final int TYPE_PUBLISH_TYPE = ctr++;

	/**
	 * One of the TYPE_ constants; any other value matches no branch, so doWork and undoWork leave
	 * the channels unchanged.
	 */
	int type;
	String newValue;
	String[] oldValues;

	public SetNetcastChannelAction(DocumentEditor docEditor, int type, String newValue) throws LockedException {
		this(docEditor, type, newValue, null);
	}

	public SetNetcastChannelAction(InitiatingActionContext context, Object[] obj, int type, String newValue) throws LockedException {
		this(context, obj, type, newValue, null);
	}
	
	@Override
	public boolean isVisual(ActionContext context) {
		return false;
	}

	public SetNetcastChannelAction(DocumentEditor docEditor, int type, String newValue, Object eventKey) throws LockedException {
		// Builds a fresh context from the editor's action manager and acts on the editor's current
		// selection.
		this(docEditor.getActionManager().newActionContext(), docEditor.getSelectionModel().getSelection(), type, newValue, eventKey);
	}

	public SetNetcastChannelAction(InitiatingActionContext context, Object[] obj, int type, String newValue, Object eventKey) throws LockedException {
		super(context, isolateNetcast(obj), eventKey);
		this.type = type;
		this.newValue = newValue;
		Object[] changed = getChangedObjects(context);
		if (changed.length == 0) throw new IllegalArgumentException("Illegal attempt to set the name when there were no supported objects provided.");
		// Records the selection from before the action as the selection to use after it.
		setSelectionAfterAction(getSelectionBeforeAction(context));
	}

	public static VisualNetcastChannel[] isolateNetcastChannel(Object[] array) {
		// Counts both channels and netcasts so the array fits, and a netcast contributes its own
		// channel; e.g. [channel A, netcast B, other] gives [A, B's channel].
		int ctr = 0;
		for (int i = 0; i < array.length; i++) if (array[i] instanceof VisualNetcastChannel) ctr++;
		else if (array[i] instanceof VisualNetcast) ctr++;
		VisualNetcastChannel[] result = new VisualNetcastChannel[ctr];
		ctr = 0;
		for (int i = 0; i < array.length; i++) {
			if (array[i] instanceof VisualNetcastChannel) result[ctr++] = (VisualNetcastChannel) array[i];
			else if (array[i] instanceof VisualNetcast) result[ctr++] = ((VisualNetcast) array[i]).getChannel();
		}
		return result;
	}

	public static VisualNetcast[] isolateNetcast(Object[] array) {
		int ctr = 0;
		for (int i = 0; i < array.length; i++) if (array[i] instanceof VisualNetcast) ctr++;
		VisualNetcast[] result = new VisualNetcast[ctr];
		ctr = 0;
		for (int i = 0; i < array.length; i++) if (array[i] instanceof VisualNetcast) result[ctr++] = (VisualNetcast) array[i];
		return result;
	}

	@Override
	protected boolean isConsideringTree() {
		return false;
	}

	protected void doWork(ActionContext context, TaskDescription td) throws Exception {
		Object[] obj = getChangedObjects(context);
		if (oldValues == null) {
			oldValues = new String[obj.length];
			for (int i = 0; i < obj.length; i++) {
				VisualNetcastChannel channel = null;
				// An object may be a channel or a netcast; a netcast is replaced by its channel.
				if (obj[i] instanceof VisualNetcastChannel) channel = (VisualNetcastChannel) obj[i];
				if (obj[i] instanceof VisualNetcast) channel = ((VisualNetcast) obj[i]).getChannel();
				if (type == TYPE_NAME) oldValues[i] = channel.getName();
				else if (type == TYPE_AUTHOR) oldValues[i] = channel.getAuthor();
				else if (type == TYPE_COPYRIGHT) oldValues[i] = channel.getCopyright();
				else if (type == TYPE_DESCRIPTION) oldValues[i] = channel.getDescription();
				else if (type == TYPE_EMAIL) oldValues[i] = channel.getEmail();
				else if (type == TYPE_NETCASTIMAGE) {
					// A BufferedImage cannot go in the String array, so a non-null image is
					// written through MiscAWT.cache and its absolute file path is stored instead;
					// when there is no image, null is saved.
					BufferedImage bi = channel.getNetcastImage();
					if (bi == null) oldValues[i] = null;
					else oldValues[i] = MiscAWT.cache(-1L, bi).getAbsolutePath();
				} else if (type == TYPE_NETCASTLINK) oldValues[i] = channel.getNetcastLink();
				else if (type == TYPE_PUBDATE) oldValues[i] = channel.getPubDate();
				else if (type == TYPE_PUBLISH_TYPE) oldValues[i] = channel.getPublishType();
			}
		}
		for (int i = 0; i < obj.length; i++) {
			VisualNetcastChannel channel = null;
			if (obj[i] instanceof VisualNetcastChannel) channel = (VisualNetcastChannel) obj[i];
			if (obj[i] instanceof VisualNetcast) channel = ((VisualNetcast) obj[i]).getChannel();
			if (type == TYPE_NAME) channel.setName(newValue);
			else if (type == TYPE_AUTHOR) channel.setAuthor(newValue);
			else if (type == TYPE_COPYRIGHT) channel.setCopyright(newValue);
			else if (type == TYPE_DESCRIPTION) channel.setDescription(newValue);
			else if (type == TYPE_EMAIL) channel.setEmail(newValue);
			else if (type == TYPE_NETCASTIMAGE) {
				// For the image field newValue is a file path, read back with MiscAWT.uncache; a
				// null value clears the image.
				if (newValue == null) channel.setNetcastImage(null);
				else channel.setNetcastImage(MiscAWT.uncache(null, new File(newValue)));
			} else if (type == TYPE_NETCASTLINK) channel.setNetcastLink(newValue);
			else if (type == TYPE_PUBDATE) channel.setPubDate(newValue);
			else if (type == TYPE_PUBLISH_TYPE) channel.setPublishType(newValue);
		}
	}

	protected void undoWork(ActionContext context, TaskDescription td) throws Exception {
		Object[] obj = getChangedObjects(context);
		for (int i = 0; i < obj.length; i++) {
			VisualNetcastChannel channel = null;
			if (obj[i] instanceof VisualNetcastChannel) channel = (VisualNetcastChannel) obj[i];
			if (obj[i] instanceof VisualNetcast) channel = ((VisualNetcast) obj[i]).getChannel();
			if (type == TYPE_NAME) channel.setName(oldValues[i]);
			else if (type == TYPE_AUTHOR) channel.setAuthor(oldValues[i]);
			else if (type == TYPE_COPYRIGHT) channel.setCopyright(oldValues[i]);
			else if (type == TYPE_DESCRIPTION) channel.setDescription(oldValues[i]);
			else if (type == TYPE_EMAIL) channel.setEmail(oldValues[i]);
			else if (type == TYPE_NETCASTIMAGE) {
				// Reloads the image from the path saved in doWork, or clears it when no image was
				// saved.
				if (oldValues[i] == null) channel.setNetcastImage(null);
				else channel.setNetcastImage(MiscAWT.uncache(null, new File(oldValues[i])));
			} else if (type == TYPE_NETCASTLINK) channel.setNetcastLink(oldValues[i]);
			else if (type == TYPE_PUBDATE) channel.setPubDate(oldValues[i]);
			else if (type == TYPE_PUBLISH_TYPE) channel.setPublishType(oldValues[i]);
		}
	}

	@Override
	protected boolean concatenateAfter(ActionContext context, Action a) {
		SetNetcastChannelAction sba = (SetNetcastChannelAction) a;

		// Only actions that edit the same field merge; the merged action takes over the other's
		// saved values.
		if (sba.type != type) return false;
		oldValues = sba.oldValues;
		return true;
	}
}
