/*
 * Applies one kind of property change to a group of audio entries, as an undoable action: looping,
 * placement on a track, volume, duration, clip range, fade times, or clip and fade together. Each
 * constructor fixes the ChangeType and fills only the fields that type reads. On its first run,
 * doWork records each entry's current values in old, keyed by entry ID, and then writes the new
 * values. undoWork reads that record by the same IDs and writes the values back. concatenateAfter
 * merges a later action of the same type into an earlier one, and the earlier record of old values
 * is the one kept.
 */
package com.t4l.audio.action;

import com.t4l.action.Action;
import com.t4l.action.AsynchronousAction;
import com.t4l.action.LockedException;
import com.t4l.audio.AudioEntry;
import com.t4l.audio.AudioTrack;
import com.t4l.audio.InvalidPlacementException;
import com.t4l.swing.JTimeline;
import com.t4l.swing.TaskDescription;
import com.t4l.tree.DocumentNode;

import java.util.HashMap;
import java.util.Map;

public class ChangeAudioEntryAction extends AsynchronousAction {



	/**
	 * Each type reads its own fields: LOOP reads newLooping; ALL reads startTime, duration and
	 * parentID; VOLUME reads volume; DURATION reads duration; CLIP reads clipStart, clipStop and
	 * duration; FADE reads fadeIn and fadeOut; CLIP_FADE reads all five clip, duration and fade
	 * fields.
	 */
	public enum ChangeType {
		LOOP, ALL, VOLUME, DURATION, CLIP, FADE, CLIP_FADE
	};

	boolean newLooping;
	final ChangeType type;
	double startTime;
	double clipStart;
	double clipStop;
	double fadeIn;
	double fadeOut;
	double duration;
	float volume;
	/**
	 * The target track for ALL is kept as an ID and looked up in the document each time doWork
	 * runs.
	 */
	long parentID;
	// the values before the first run, keyed by entry ID; kept on redo so undo restores the originals
	Map<Long, Object> old;

	/**
	 * The input may mix node kinds, but only the AudioEntry elements become changed objects, so
	 * any other selected nodes are left untouched.
	 */
	public ChangeAudioEntryAction(InitiatingActionContext context, Object[] changedEntries, boolean looping)
			throws LockedException {
		super(context, isolateAudioEntries(changedEntries));
		this.type = ChangeType.LOOP;
		this.newLooping = looping;
	}

	/**
	 * The placement is checked once, at construction, and a rejected placement throws
	 * InvalidPlacementException, so no action object results.
	 */
	public ChangeAudioEntryAction(InitiatingActionContext context, AudioEntry changedEntry, double startTime,
			double duration, AudioTrack parent) throws LockedException, InvalidPlacementException {
		super(context, new DocumentNode[] { changedEntry });
		this.type = ChangeType.ALL;
		this.startTime = startTime;
		this.duration = duration;
		this.parentID = parent.getID();
		// check that the entry fits on the track at the new position
		if (!JTimeline.proofInsertion(parent, changedEntry, startTime, duration))
			throw new InvalidPlacementException();
	}

	public ChangeAudioEntryAction(InitiatingActionContext context, AudioEntry changedEntry, float volume,
			Long eventKey) throws LockedException, InvalidPlacementException {
		super(context, new DocumentNode[] { changedEntry }, eventKey);
		this.type = ChangeType.VOLUME;
		this.volume = volume;
	}

	
	
	public ChangeAudioEntryAction(InitiatingActionContext context, AudioEntry[] changedEntries,
			float volume, Long eventKey) throws LockedException, InvalidPlacementException {
		
		super(context, changedEntries, eventKey);
		this.type = ChangeType.VOLUME;
		this.volume = volume;
	}
	
	
	public ChangeAudioEntryAction(InitiatingActionContext context, AudioEntry[] changedEntries,
			double duration, Long eventKey, boolean flag) throws LockedException {
		super(context, changedEntries, eventKey);
		this.type = ChangeType.DURATION;
		this.duration = duration;
	}

	/**
	 * The type decides how the two doubles are read. For CLIP they are the clip start and stop,
	 * and duration is their difference (2.0 and 5.5 give 3.5). For FADE they are the fade-in and
	 * fade-out times. Any other type stores neither value.
	 */
	public ChangeAudioEntryAction(InitiatingActionContext context, AudioEntry changedEntry, double adjustmentOrStartTime,
			double durationOrClipStop, ChangeType type, Long eventKey) throws LockedException {
		super(context, new DocumentNode[] { changedEntry }, eventKey);
		
		this.type = type;
		if (type == ChangeType.CLIP) {
			this.clipStop = durationOrClipStop;
			this.clipStart= adjustmentOrStartTime;
			this.duration = this.clipStop - this.clipStart;
		} else if (type == ChangeType.FADE) {
			this.fadeIn = adjustmentOrStartTime;
			this.fadeOut = durationOrClipStop;
		}
	}
	
	/**
	 * Duration is derived from the clip bounds, as in the CLIP case: a clip from 1.0 to 4.0 gives
	 * 3.0.
	 */
	public ChangeAudioEntryAction(InitiatingActionContext context, AudioEntry changedEntry, double clipStartTime,
			double clipStopTime, double fadeInTime, double fadeOutTime, Long eventKey) throws LockedException {
		super(context, new DocumentNode[] { changedEntry }, eventKey);
		this.type = ChangeType.CLIP_FADE;
		this.clipStop = clipStopTime;
		this.clipStart= clipStartTime;
		this.duration = this.clipStop - this.clipStart;
		this.fadeIn = fadeInTime;
		this.fadeOut = fadeOutTime;
	}

	/**
	 * Runs in two passes, counting first and then filling, so the array has exactly the right
	 * length and keeps the input order. For example, {entry, track, entry} gives a length of 2.
	 * Null elements fail instanceof and are dropped, and an empty input gives an empty array.
	 */
	public static AudioEntry[] isolateAudioEntries(Object[] changedEntries) {
		int ctr = 0;
		for (int i = 0; i < changedEntries.length; i++)
			if (changedEntries[i] instanceof AudioEntry)
				ctr++;
		AudioEntry[] ret = new AudioEntry[ctr];
		ctr = 0;
		for (int i = 0; i < changedEntries.length; i++)
			if (changedEntries[i] instanceof AudioEntry)
				ret[ctr++] = (AudioEntry) changedEntries[i];

		return ret;
	}

	@Override
	protected void doWork(ActionContext actionContext, TaskDescription task) throws Exception {
		// keep the selection as it was
		setSelectionAfterAction(getSelectionBeforeAction(actionContext));
		
		DocumentNode entries[] = getChangedObjects(actionContext);
		
		// A null map means this is the first run. A redo finds the map already filled and keeps
		// the values from before the original change.
		if (old == null) {
			old = new HashMap<Long, Object>();
	
			if (type == ChangeType.VOLUME) {
				for (int i = 0; i < entries.length; i++) {
					AudioEntry entry = (AudioEntry) entries[i];
					old.put(new Long(entry.getID()), new Float(entry.getVolume()));
				}
			} else if (type == ChangeType.DURATION) {
				for (int i = 0; i < entries.length; i++) {
					AudioEntry entry = (AudioEntry) entries[i];
					old.put(new Long(entry.getID()), new Double(entry.getDuration()));
				}
			} else if (type == ChangeType.LOOP) {
				for (int i = 0; i < entries.length; i++) {
					AudioEntry entry = (AudioEntry) entries[i];
					old.put(new Long(entry.getID()), new Boolean(entry.isLooping()));
				}
			} else if (type == ChangeType.ALL) {
				for (int i = 0; i < entries.length; i++) {
					AudioEntry entry = (AudioEntry) entries[i];
					// The layout for ALL is index 0 start time, 1 duration, 2 parent track ID, and
					// undoWork reads the values back by these indices.
					Number values[] = new Number[] { new Double(entry.getStartTime()), new Double(entry.getDuration()),
							new Long(((AudioTrack) entry.getParent()).getID()) };
					old.put(new Long(entry.getID()), values);
				}
			} else if (type == ChangeType.CLIP) {
				for (int i = 0; i < entries.length; i++) {
					AudioEntry entry = (AudioEntry) entries[i];
					// The layout for CLIP is index 0 clip start, 1 clip stop, 2 duration.
					Number values[] = new Number[] { new Double(entry.getClipStartTime().doubleValue()), new Double(entry.getClipStopTime().doubleValue()),
							new Double(entry.getDuration())};
					old.put(new Long(entry.getID()), values);
				}
			} else if (type == ChangeType.FADE) {
				for (int i = 0; i < entries.length; i++) {
					AudioEntry entry = (AudioEntry) entries[i];
					Number values[] = new Number[] { new Double(entry.getFadeInTime().doubleValue()), new Double(entry.getFadeOutTime().doubleValue())};
					old.put(new Long(entry.getID()), values);
				}
			} else if (type == ChangeType.CLIP_FADE) {
				for (int i = 0; i < entries.length; i++) {
					AudioEntry entry = (AudioEntry) entries[i];
					// The layout for CLIP_FADE is indices 0 to 2 as for CLIP, then 3 fade in and 4
					// fade out.
					Number values[] = new Number[] { new Double(entry.getClipStartTime().doubleValue()), new Double(entry.getClipStopTime().doubleValue()),
							new Double(entry.getDuration()), new Double(entry.getFadeInTime().doubleValue()), new Double(entry.getFadeOutTime().doubleValue())};
					old.put(new Long(entry.getID()), values);
				}
			}
		}
		
		if (type == ChangeType.VOLUME) {
			for (int i = 0; i < entries.length; i++) {
				AudioEntry entry = (AudioEntry) entries[i];
				entry.setVolume(volume);
			}
		} else if (type == ChangeType.DURATION) {
			for (int i = 0; i < entries.length; i++) {
				AudioEntry entry = (AudioEntry) entries[i];
				entry.setDuration(duration);
			}
		} else if (type == ChangeType.LOOP) {
			for (int i = 0; i < entries.length; i++) {
				AudioEntry entry = (AudioEntry) entries[i];
				entry.setLooping(newLooping);
			}
		} else if (type == ChangeType.ALL) {
			AudioTrack newParent = (AudioTrack) actionContext.getDocument().getObjectByID(parentID);
			
			for (int i = 0; i < entries.length; i++) {
				AudioEntry entry = (AudioEntry) entries[i];
				// When moving to a different track, the entry is removed from its current track,
				// given its new duration, and then added to the target track at startTime.
				if (entry.getParent() != newParent) {
					AudioTrack oldParent = (AudioTrack) entry.getParent();
					oldParent.remove(entry);
					entry.setDuration(duration);
					newParent.addAudioEntry(entry, startTime);
				} else {
					// On the same track, the duration is zeroed before the start moves and set
					// afterwards, so the entry never carries its old length at the new start in
					// between.
					entry.setDuration(0d);
					entry.setStartTime(startTime);
					entry.setDuration(duration);
				}
			}
		} else if (type == ChangeType.CLIP) {
			for (int i = 0; i < entries.length; i++) {
				AudioEntry entry = (AudioEntry) entries[i];
				entry.setClipStartTime(clipStart);
				entry.setClipStopTime(clipStop);
				// The duration written here is clipStop minus clipStart, fixed when the action was
				// constructed.
				entry.setDuration(duration);
		}
		} else if (type == ChangeType.FADE) {
			for (int i = 0; i < entries.length; i++) {
				AudioEntry entry = (AudioEntry) entries[i];
				entry.setFadeInTime(fadeIn);
				entry.setFadeOutTime(fadeOut);
			}
		} else if (type == ChangeType.CLIP_FADE) {
			for (int i = 0; i < entries.length; i++) {
				AudioEntry entry = (AudioEntry) entries[i];
				entry.setClipStartTime(clipStart);
				entry.setClipStopTime(clipStop);
				entry.setDuration(duration);
				entry.setFadeInTime(fadeIn);
				entry.setFadeOutTime(fadeOut);
			}
		}
		
	}
	
	@Override
	public boolean isVisual(ActionContext actionContext) {
		return false;
	}

	@Override
	protected void undoWork(ActionContext actionContext, TaskDescription task) throws Exception {
		// As in doWork, the selection is left as it was before the action.
		setSelectionAfterAction(getSelectionBeforeAction(actionContext));
	
		DocumentNode entries[] = getChangedObjects(actionContext);
		for(int i = 0 ; i < entries.length ; i++) {
			AudioEntry entry = (AudioEntry) entries[i];
			
			if (type == ChangeType.VOLUME) {
				// VOLUME was stored as a Float and DURATION as a Double, so both are read through
				// Number.
				Number oldE = (Number) old.get(new Long(entry.getID()));
				entry.setVolume(oldE.floatValue());
			} else if (type == ChangeType.DURATION) {
				Number oldE = (Number) old.get(new Long(entry.getID()));
				entry.setDuration(oldE.doubleValue());
			} else if (type == ChangeType.LOOP) {
				Boolean looping = (Boolean) old.get(new Long(entry.getID()));
				entry.setLooping(looping);
			} else if (type == ChangeType.ALL) {
				Number values[] = (Number[]) old.get(new Long(entry.getID()));
				// If the original track ID equals the target ID, the entry never changed tracks.
				// It is then moved back in place using the same zero-duration sequence that doWork
				// uses.
				if (values[2].longValue() == parentID) {
					entry.setDuration(0d);
					entry.setStartTime(values[0].doubleValue());
					entry.setDuration(values[1].doubleValue());
				} else {
					// Otherwise, the original track is looked up by its stored ID, the entry is
					// removed from its current track, and it is re-added at its old start with its
					// old duration.
					AudioTrack oldParent = (AudioTrack) actionContext.getDocument().getObjectByID(values[2].longValue());
					((AudioTrack) entry.getParent()).remove(entry);
					entry.setDuration(values[1].doubleValue());
					entry.setStartTime(values[0].doubleValue());
					oldParent.addAudioEntry(entry, values[0].doubleValue());
				}
			} else if (type == ChangeType.CLIP) {
				Number values[] = (Number[]) old.get(new Long(entry.getID()));
				entry.setClipStartTime(values[0].doubleValue());
				entry.setClipStopTime(values[1].doubleValue());
				entry.setDuration(values[2].doubleValue());
			} else if (type == ChangeType.FADE) {
				Number values[] = (Number[]) old.get(new Long(entry.getID()));
				entry.setFadeInTime(values[0].doubleValue());
				entry.setFadeOutTime(values[1].doubleValue());
			} else if (type == ChangeType.CLIP_FADE) {
				Number values[] = (Number[]) old.get(new Long(entry.getID()));
				entry.setClipStartTime(values[0].doubleValue());
				entry.setClipStopTime(values[1].doubleValue());
				entry.setDuration(values[2].doubleValue());
				entry.setFadeInTime(values[3].doubleValue());
				entry.setFadeOutTime(values[4].doubleValue());
			}
		}
		
	}
	
	@Override
	protected boolean concatenateAfter(ActionContext actionContext, Action earlierAction) {
		// only actions of the same change type are concatenated
		ChangeAudioEntryAction a = (ChangeAudioEntryAction) earlierAction;
		// The cast assumes the earlier action is also a ChangeAudioEntryAction.
		if (a.type != type)
			return false;

	
		// carry the current values over to the earlier action
		a.newLooping = newLooping;
		// The earlier action takes on this action's looping flag, target track, start and
		// duration.
		a.parentID = parentID;
		a.startTime = startTime;
		a.duration = duration;
		//remember only first old
		if (a.old != null)
			old = a.old; 
		
		// Returning true reports that this action was merged into the earlier one.
		return true;
	}

}
