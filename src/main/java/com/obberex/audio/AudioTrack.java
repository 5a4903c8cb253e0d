/*
 * Holds audio entries placed on a time line, keeps their time spans from overlapping, and notifies
 * ChangeListeners after each add, change or removal. Adding an entry that belongs to another track
 * removes it from that track and makes this track its parent. Call writeResource before
 * serializing the track, because serialization writes only the entry list and each entry writes
 * zip keys that writeResource records. Playback runs on a background thread that starts the
 * entries in start-time order until stop() is called.
 */
package com.obberex.audio;

import com.t4l.error.ErrorManager;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Vector;
import java.util.zip.ZipOutputStream;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/** An audio track is an ordered list of audio entities. */
public class AudioTrack implements Serializable, Cloneable {
	
	private static final long serialVersionUID = -320335927967490720L;

	/**
	 * Stores each entry's audio file in the zip and records its keys. This must happen before
	 * writeObject, or the entries' own serialization throws.
	 */
	public void writeResource(ZipOutputStream out) throws IOException {
		for(int a = 0; a<entries.size(); a++) ((AudioEntry)entries.get(a)).writeResource(out);
	}
	
	/**
	 * Returns a shallow copy: callers can change the list without changing the track, but the
	 * entries themselves are shared.
	 */
	public Vector getEntries() { return (Vector)entries.clone(); }

    public com.t4l.audio.AudioTrack toT4LTrack() {
        com.t4l.audio.AudioTrack track = new com.t4l.audio.AudioTrack();
        for(int a = 0; a<getAudioEntryCount(); a++) {
            track.add(getAudioEntry(a).toT4LEntry());
        }
        return track;
    }
	
	/**
	 * Only this list is serialized; readObject rebuilds the listener list as empty.
	 */
	Vector entries = new Vector();
	Vector listeners = new Vector();
	
	public AudioTrack() {
		initialize();
	}
	
	/**
	 * Copies each entry by cloning it and points the copy's parent at this track, so the original
	 * track's entries are left alone. Listeners are not copied.
	 */
	public void assign(AudioTrack orig) {
		this.entries.clear();
		for(int a = 0; a<orig.entries.size(); a++) {
			AudioEntry e = (AudioEntry) (((AudioEntry)orig.entries.get(a)).clone());
			entries.add(e);
			e.setParent(this);
		}
	}
	
	public AudioTrack(AudioTrack a) {
		assign(a);
	}
	
	public Object clone() {
		return new AudioTrack(this);
	}
	
	public AudioEntry getAudioEntry(int index) {
		// An index past the end returns null. A negative index is passed to elementAt, which
		// throws.
		if(index>entries.size()-1) return null;
		return (AudioEntry)entries.elementAt(index);
	}
	
	public void addChangeListener(ChangeListener l) {
		listeners.add(l);
	}
	public void removeChangeListener(ChangeListener l) {
		listeners.remove(l);
	}
	protected void fireChangedEvent() {
		for(int a = 0; a<listeners.size(); a++) {
			// Each listener gets its own try, so one that throws is logged and the rest are still
			// notified.
			try {
				((ChangeListener)listeners.get(a)).stateChanged(new ChangeEvent(this));
			} catch(Exception e) {
				ErrorManager.println(e);
			}
		}
	}

	public int getAudioEntryCount() {
		return entries.size();
	}
	
	/**
	 * The latest end time of any entry, or 0 when empty. For entries at 0+5 and 3+1 the result is
	 * 5.
	 */
	public double getDuration() {
		double duration = 0;
		for(int a = 0; a<entries.size(); a++) {
			duration = Math.max(duration,((AudioEntry)entries.get(a)).startTime + ((AudioEntry)entries.get(a)).getDuration());
		}
		return duration;
	}
	
	/**
	 * Spans are half-open, so touching ends do not conflict. An entry at 0 with duration 5 leaves
	 * a new span starting at 5 free, because 0+5<=5. The entry itself is skipped, so moving it
	 * within the track is not blocked by its old position.
	 */
	public boolean isConflict(AudioEntry entry,double startTime,double duration) {
		AudioEntry e = null;
		boolean illegal = false;
		for(int a = 0; a<entries.size(); a++) {
			e = (AudioEntry)entries.get(a);
			if(e==entry) continue;
			if(e.getStartTime()+e.getDuration()<=startTime) continue;
			if(startTime+duration<=e.getStartTime()) continue;
			illegal = true;
		}
		return illegal;
	}
	
	public void addAudioEntry(AudioEntry entry,double startTime) {
		if(entry==null) return;
		if(this.isConflict(entry,startTime,entry.getDuration())) throw new RuntimeException("Not enough space to insert the desired audio segment.");
		// Removing the entry first lets the insert below re-place an entry that is already in this
		// track.
		if(entries.contains(entry)) entries.remove(entry);
		entry.setStartTime(startTime);
		for(int a = 0; a<entries.size(); a++) {
			AudioEntry t = ((AudioEntry)entries.get(a));
			if(entry.getStartTime()+entry.getDuration()>t.getStartTime()) {
				entries.add(a,entry);
				a = entries.size()+1;
			}
		}
		if(!entries.contains(entry)) entries.add(entry);
		// The old track's removeAudioEntry sets the parent to null, so the assignment on the next
		// line must come after it.
		if(entry.parent!=null && entry.parent!=this) entry.parent.removeAudioEntry(entry);
		entry.parent = this;
		fireChangedEvent();
	}
	public void addAudioEntry(AudioEntry entry) {
		// Appends after the current last end time, or at 0 on an empty track.
		addAudioEntry(entry,getDuration());
	}
	
	public void play() {
		play(System.currentTimeMillis());
	}
		
	private long stopLastCalledAt = System.currentTimeMillis();
	/**
	 * Each run records when it started. Once stop() stamps a later time, the loop stops launching
	 * further entries. A stop in the same millisecond as the start does not halt it, because the
	 * comparison is strict.
	 */
	public void play(final long startTime) {
		Thread t = new Thread() {
			public void run() {
				long startedAtTime = System.currentTimeMillis();
				Object a[] = entries.toArray(new Object[entries.size()]);
				Arrays.sort(a,audioEntryComparator);
				for(int b = 0; b<a.length; b++) {
					if(startedAtTime<stopLastCalledAt) return;
					AudioEntry e = (AudioEntry)a[b];
					e.play(true,startTime);
				}
			}
		}; t.start();
	}
	
	public void stop() {
		stopLastCalledAt = System.currentTimeMillis();
		for(int a = 0; a<getAudioEntryCount(); a++) {
			getAudioEntry(a).stop();
		}
	}
	
	public boolean containsDataType(String s) {
		for(int a = 0; a<getAudioEntryCount(); a++) {
			AudioEntry e = getAudioEntry(a);
			String type = e.getDataType();
			if(type.equalsIgnoreCase(s)) return true;
		}
		return false;
	}

	/** Changes an audio entry already in this track.  If the entry isn't already in this
	 * track, this behaves like <code>addAudioEntry()</code>
	 */
	public void setAudioEntry(AudioEntry entry,double startTime,double duration,boolean doLoop) throws Exception {
		// A new entry is first added with its own current duration. The recursive call then finds
		// it in the list and applies the requested duration and looping.
		if(entries.contains(entry)) {
			if(isConflict(entry,startTime,duration)) throw new Exception("Illegal attempt to insert an audio entry in an audio track.");
			entry.setDuration(duration);
			entry.setLooping(doLoop);
			entry.setStartTime(startTime);
			fireChangedEvent();
		} else {
			addAudioEntry(entry,startTime);
			setAudioEntry(entry,startTime,duration,doLoop);
		}
	}
	
	public void removeAudioEntry(AudioEntry entry) {
		// Only an entry that was actually present has its parent cleared and an event fired.
		if(entries.remove(entry)) {
			entry.setParent(null);
			fireChangedEvent();
		}
	}
	
	private void readObject(ObjectInputStream in) throws IOException,ClassNotFoundException {
		this.entries = (Vector) in.readObject();
		for(int a = 0; a<entries.size(); a++) {
			((AudioEntry)entries.get(a)).setParent(this);
		}
		this.listeners = new Vector();
		initialize();
	}
	
	private void initialize() {
		audioEntryComparator = new Comparator() {
			public int compare(Object o1,Object o2) {
				// Compares start times in milliseconds, rounded by adding 0.5 and truncating.
				// Starts 0.0004 s apart give (int)(0.4+0.5)=0, so they count as equal.
				return (int)(1000*(((AudioEntry)o1).getStartTime() - ((AudioEntry)o2).getStartTime()) + 0.5);
			}
		};
	}
	
	private void writeObject(ObjectOutputStream out) throws IOException {
		out.writeObject(entries);
	}
	
	/**
	 * Static and shared by all tracks. It is reset by initialize(), which runs from the
	 * no-argument constructor and from readObject.
	 */
	private static transient Comparator audioEntryComparator; 
}
