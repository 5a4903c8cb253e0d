package com.t4l.audio;

import com.t4l.doc.Assignable;
import com.t4l.error.ErrorManager;
import com.t4l.math.NumberLine;
import com.t4l.swing.JTimeline;
import com.t4l.swing.TaskDescription;
import com.t4l.swing.timeline.MutableTimelineTrack;
import com.t4l.tree.DocumentNode;
import com.t4l.tree.DocumentNodeParseContext;
import com.t4l.xml.StaxDocumentReader;
import com.t4l.xml.XMLTag;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.URL;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Map;
import java.util.Vector;

/**
 * Keeps a set of {@link AudioEntry}s ordered by start time.
 * 
 * This class will ensure that an entry being added to the track does not
 * overlap with any other entry's duration in time.
 * 
 */
public class AudioTrack extends DocumentNode implements Assignable,
		MutableTimelineTrack, Serializable {

	private static final long serialVersionUID = -320335927967490725L;

	/**
	 * Gets the duration of the child at the specified index.
	 * 
	 * @param index
	 * @return
	 */
	public double getDurationOfChild(int index) {
		AudioEntry e = (AudioEntry) getChildAt(index);
		return e.getDuration();
	}

	/**
	 * Gets the start time of the child at the specified index.
	 * 
	 * @param index
	 * @return
	 */
	public double getStartTimeOfChild(int index) {
		AudioEntry e = (AudioEntry) getChildAt(index);
		return e.getStartTime();
	}

	/**
	 * Returns all of the {@link AudioEntry} objects contained in this track, in child order.
	 * 
	 * @return
	 */
	public AudioEntry[] getAudioEntries(){
		DocumentNode[] children = getChildArray();
		
		AudioEntry[] e = new AudioEntry[children.length];
		
		for(int i = 0; i < children.length; i++)
			e[i] = (AudioEntry)children[i];
		
		return e;
	}
	
	protected static final String KEY_NON_DUCKING_NUMBER_LINE = "AudioTrack.nonDuckingNumberLine";

	/**
	 * Sets the number line of the ranges for when audio will not be ducked.
	 * The number line is stored as a transient value.
	 * 
	 * @param numberLine
	 */
	public void setNonDuckingNumberLine(NumberLine numberLine){
		setTransientValue(KEY_NON_DUCKING_NUMBER_LINE, numberLine);
	}
	
	/**
	 * Gets the {@link NumberLine} that represents the ranges of this animation that should not be ducked. Can return null.
	 * @return
	 */
	public NumberLine getNonDuckingNumberLine(){
		return (NumberLine)getTransientValue(KEY_NON_DUCKING_NUMBER_LINE);
	}
	
	/**
	 * Initializes the track without any entries.
	 * 
	 */
	public AudioTrack() {

	}

	public AudioTrack(XMLTag tag, Map<String, URL> resources,
			boolean printErrors, TaskDescription tp) {

		loadKeys(tag, resources);

		Vector kiddos = new Vector();

		if (tp != null && !tp.isIndeterminate()) {
			int k = XMLTag.getOffsetFromRoot(tag);
			if (k < tp.getMaximum())
				tp.setProgress(k);
		}

		for (int i = 0; i < tag.getTagCount(); i++) {

			if (tp != null)
				tp.checkCancellation();

			XMLTag t = tag.getTag(i);
			// Only tags named "child", in any case, are read; other tags are skipped.
			if (t.getName().toLowerCase().equals("child")) {

				String type = t.getTag("type").getValue();

				if (!type.equalsIgnoreCase("audio"))
					throw new IllegalArgumentException(
							"Unexpected child type in the this animation: \""
									+ type + "\"");

				// An entry that fails to build is reported and left out, so one bad child does not
				// stop the track from loading.
				try {
					kiddos.add(new AudioEntry(t, resources, tp));
				} catch (Exception e) {
					if (printErrors)
						e.printStackTrace();
					else {
						System.err
								.println("The following error occurred while trying to construct a child for a VisualCanvas.\nIt was not shown directly to the user:");
						ErrorManager.println(e);
					}
				}
			}// end if
		}// next i

		// All children are added in a single call after the loop instead of one at a time.
		addAll(-1, kiddos);

		if (tp != null)
			tp.checkCancellation();
	}

	public AudioTrack(StaxDocumentReader docReader, DocumentNodeParseContext context, TaskDescription td) {
		loadKeys(docReader, context);
		loadChildren(context, true, td, docReader, DocumentNode.class);
	}

	public boolean getAllowsChildren() {
		return true;
	}

	public void assign(Object obj) {
		assign(obj, true);
	}

	public void assign(Object obj, boolean cloneChildren)
			throws IllegalArgumentException {
		// Throws for anything that is not an AudioTrack, which includes null.
		if (!(obj instanceof AudioTrack))
			throw new IllegalArgumentException("Argument must be an AudioTrack.");

		AudioTrack track = (AudioTrack) obj;

		DocumentNode[] array = new DocumentNode[track.getChildCount()];

		for (int i = 0; i < array.length; i++) {
			if (cloneChildren) {
				AudioEntry entry = (AudioEntry) ((AudioEntry) track
						.getChildAt(i)).cloneNode();
				array[i] = entry;
			} else {
				AudioEntry entry = ((AudioEntry) track.getChildAt(i));
				array[i] = entry;
			}
		}

		// Entries are detached from the source track before being taken over, because a node can
		// have only one parent.
		if (!cloneChildren)
			for (int i = 0; i < array.length; i++)
				((AudioEntry) array[i]).removeFromParent();

		replaceAll(array, array.length);
	}

	public String getXMLObjectType() {
		return "audiotrack";
	}

	public AudioTrack(AudioTrack original) {
		assign(original);
	}

	public DocumentNode cloneNode() {
		return new AudioTrack(this);
	}

	/**
	 * Gets the {@link AudioEntry} representing the information at the specified
	 * index in this audio track.
	 * 
	 * @param index
	 *            through:
	 *            <ul>
	 *            <li>{@code 0 ... getAudioEntryCount() - 1}
	 * @return
	 */
	public AudioEntry getAudioEntry(int index) {
		if (index > getChildCount() - 1)
			return null;
		return (AudioEntry) getChildAt(index);
	}

	/**
	 * Gets the number of entries in this track.
	 * 
	 * @return
	 */
	public int getAudioEntryCount() {
		return (getChildCount());
	}

	/**
	 * Gets the duration in seconds of the contents in this track.
	 * 
	 * @return
	 */
	public double getDuration() {
		// Children are kept in start-time order, so the last child ends the track; for example a
		// last entry starting at 4.0 s and lasting 2.5 s gives 6.5. An empty track returns 0.
		int i = getChildCount() - 1;
		if (i == -1)
			return 0.0;
		return (getDurationOfChild(i) + getStartTimeOfChild(i));
	}

	/**
	 * Gets the {@link AudioEntry} that is being played at the specified moment
	 * in the animation.
	 * 
	 * @param t
	 * @return
	 */
	public AudioEntry getAudioEntryAtTime(double t) {
		for (int i = 0; i < getChildCount(); i++) {
			AudioEntry e = (AudioEntry) getChildAt(i);
			// Both ends are inclusive, so an entry ending exactly where the next begins makes this
			// return the earlier entry for that boundary time.
			if (e.getStartTime() <= t
					&& t <= e.getStartTime() + e.getDuration())
				return e;
		}
		return null;
	}

	/**
	 * Inserts a new {@link AudioEntry} into this track.
	 * <p>
	 * Note that the start time of the audio entry will be reset to match the
	 * insertion point.
	 * @param audio a non-null reference to an AudioEntry
	 * @param insertionPoint the time as a double to insert the AudioEntry in the track.
	 * 
	 * @throws NullPointerException if audio is null
	 * @throws IllegalArgumentException if another AudioEntry is playing in the timeline at the insertionPoint provided.
	 */
	public void addAudioEntry(AudioEntry audio, double insertionPoint) {
		
		if (audio == null)
			throw new NullPointerException("No AudioEntry provided.");
		
		AudioEntry e = getAudioEntryAtTime(insertionPoint);
		// The entry being moved may overlap its own old position; only a different entry playing
		// at the point blocks the insert.
		if (e != null && e != audio)
			throw new IllegalArgumentException(
					"There is already an entry playing at this time.");

		// Removing it first keeps its old slot from shifting the index computed below.
		if (getIndex(audio) != -1)
			remove(audio);

		audio.setStartTime(insertionPoint);

		int insertionIndex = 0;
		AudioEntry hit = null;
		int size = getChildCount();
		for (int i = 0; i < size; i++) {
			AudioEntry t = (AudioEntry) getChildAt(i);
			// The index lands after the last entry that ends strictly before the point, which
			// relies on the children being sorted by start time.
			if (t.getStartTime() + t.getDuration() < insertionPoint) {
				hit = t;
				insertionIndex = i + 1;
			}

		}

		// check and set the sound entry duration.
		if (insertionIndex < size) {
			AudioEntry nextGuy = (AudioEntry) getChildAt(insertionIndex);
			// The new entry is shortened so it ends at the next entry's start; for example
			// inserting at 3.0 before an entry at 5.0 caps the duration at 2.0.
			double maxSpace = nextGuy.getStartTime() - insertionPoint;
			if (maxSpace < audio.getDuration()) {
				audio.setDuration(maxSpace);
			}
		}// end if

		insert(audio, insertionIndex);
		// Falls back to appending if the insert left the entry outside this track.
		if (getIndex(audio) == -1)
			add(audio);
	}// end method

	/**
	 * This is a utility that will add the audio entry to the end of the track
	 * automatically calling this method:
	 * 
	 * <pre>
	 * addAudioEntry(audio, getDuration());
	 * </pre>
	 * 
	 * @param audio
	 */
	public void addAudioEntry(AudioEntry audio) {
		addAudioEntry(audio, getDuration());
	}

	/**
	 * <p>Plays all of the audio at the same time as what is being represented in the track.
	 * <p>Playback stops early if the {@link #stop()} method is
	 * called.
	 * 
	 * @see AudioEntry#play(long, boolean)
	 */
	public void play() {
		play(System.currentTimeMillis());
	}

	/**
	 * Starts at construction time, so the play loop still runs before any stop; a stop call only
	 * halts plays whose thread started earlier.
	 */
	private long stopLastCalledAt = System.currentTimeMillis();

	private static final Comparator<AudioEntry> startTimeComparator = new Comparator<AudioEntry>() {

		public int compare(AudioEntry e0, AudioEntry e1) {

			if (e0.getStartTime() < e1.getStartTime())
				return -1;
			else if (e0.getStartTime() > e1.getStartTime())
				return 1;
			return 0;
		}

	};

	/**
	 * This method is asynchronous dispatching a separate thread to start
	 * playback of all of the clips.
	 * 
	 * <p>
	 * Stopping is not guaranteed although calling the {@link #stop()} method will cause this method to stop playing ASAP.  
	 * 
	 */
	public void play(final long startTime) {
		
		if(getChildCount() == 0)
			return;
		
		//precache current playbacks.
		long s = System.currentTimeMillis();
		// Clips are queued before the thread starts so that the first playback does not wait on
		// loading.
		for(int i = 0; i < getAudioEntryCount(); i++)
			AudioUtilities.queueClip(getAudioEntry(i));
		
		long queuetime = System.currentTimeMillis() - s;
		System.out.println("Queuing Audio: " + queuetime + "ms");
		
		
		Thread playThread = new Thread("Playing Thread") {

			@Override
			public void run() {

				// each entry starts at startTime offset by its own start time.

				long startedAtTime = System.currentTimeMillis();
				AudioEntry[] array = getAudioEntries();

				// Sorting by start time lets each blocking play wait in order instead of relying
				// on the child order.
				Arrays.sort(array, startTimeComparator);

				// A stop recorded after this thread started makes the loop exit before the next
				// entry.
				for (int i = 0; i < array.length
						&& startedAtTime >= stopLastCalledAt; i++) {
					AudioEntry entry = array[i];

					// Each entry's start time in seconds is turned into a millisecond offset from
					// the shared start; for example 2.5 s adds 2500 ms.
					AudioToolkit.Playback playback = entry.play(startTime
							+ (long) (1000.0 * entry.getStartTime()), true);
					if (playback.equals(AudioToolkit.GoodPlayback.PREMATURE_STOP))
						return;
				}

			}// end run

		};
		
		playThread.start();
	}// end method

	/**
	 * Call to stop playback of the audio tracks.
	 */
	public void stop() {
		
		stopLastCalledAt = System.currentTimeMillis();

		for (int i = 0; i < getAudioEntryCount(); i++)
			getAudioEntry(i).stop();

		// Clears the queues filled by play so that a later play starts from nothing queued.
		AudioUtilities.clearQueues();
	}
	
	public boolean containsDataType(AudioToolkit.Type type) {
	
		if (type == null)
			throw new NullPointerException();
		for (int i = 0; i < getAudioEntryCount(); i++){
			AudioToolkit.Type s = getAudioEntry(i).getDataType();
			if (type.equals(s))
				return true;
		}

		return false;
	}

	private boolean isConflict(AudioEntry audio, double insertionPoint,
			double insertionDuration) {
		AudioEntry t = null;
		boolean invalid = false;
		for (int i = 0; i < getChildCount(); i++) {
			t = (AudioEntry) getChildAt(i);
			if (t != audio) {
				// Entries that touch exactly at an end point count as a conflict, because both
				// comparisons are strict.
				if (t.getStartTime() + t.getDuration() < insertionPoint)
					;
				else if (insertionPoint + insertionDuration < t.getStartTime())
					;
				else
					invalid = true;
			}
		}
		return invalid;
	}
	
	public boolean setTime(int entryIndex, double newStartTime, double newDuration){
		if(entryIndex < 0 || entryIndex >= getChildCount())
			throw new IllegalArgumentException("There is no entry with the index " + entryIndex);

		// clamp duration to positive.
		AudioEntry e = (AudioEntry) getChildAt(entryIndex);
		// A negative duration is folded in; for example start 5 and duration -2 become start 3 and
		// duration 2.
		double t1 = Math.min(newStartTime, newStartTime + newDuration);
		double t2 = Math.max(newStartTime, newStartTime + newDuration);
		t2 -= t1;

		if (JTimeline.proofInsertion(this, e, t1, t2)) {
			// Zeroing the duration first keeps the old length from overlapping neighbours while
			// the start time moves.
			e.setDuration(0.0);
			e.setStartTime(t1);
			e.setDuration(t2);
			return true;
		}
		return false;
	}

	/**
	 * Updates the settings for the specified audio entry if it exists in this track.
	 * If the AudioEntry does not exist, then it will be inserted at the specified time
	 * and then updated.
	 * 
	 * @param entry
	 * @param newStartTime
	 * @param newDuration
	 * @param newLooping
	 * @throws Exception
	 *             if the new start time and duration conflict with another
	 *             entry in this track.
	 */
	public void setAudioEntry(AudioEntry entry, double newStartTime, double newDuration, boolean newLooping)
			throws Exception {
	
		if(getIndex(entry) != -1){
			if (isConflict(entry, newStartTime, newDuration))
				throw new Exception(
						"Illegal attempt to insert an audio entry in an audio track.");
			
			entry.setDuration(newDuration);
			entry.setLooping(newLooping);
			addAudioEntry(entry, newStartTime);
		}else{
			if (isConflict(entry, newStartTime, newDuration))
				throw new Exception(
						"Illegal attempt to insert an audio entry in an audio track.");
			
			addAudioEntry(entry, newStartTime);
			// After insertion the entry is a child, so this recursive call takes the update branch
			// and runs the conflict check.
			setAudioEntry(entry, newStartTime, newDuration, newLooping);
			
		}
	}

	/**
	 * Removes the specified entry from this {@link AudioTrack}.
	 * 
	 * @param entry
	 */
	public void removeAudioEntry(AudioEntry entry) {
		remove(entry);
	}

	private void writeObject(ObjectOutputStream out) throws IOException {
		writeObjectData(out);
	}

	private void readObject(ObjectInputStream in) throws IOException,
			ClassNotFoundException {
		readObjectData(in);
	}
}
