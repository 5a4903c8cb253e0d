package com.t4l.audio;

import com.t4l.io.MiscIO;

import java.awt.Component;
import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.HashSet;
import java.util.Set;

/**
 * Has only global methods, i.e. nothing like getLength() or setLength(), just
 * play() and getReadableFileSuffixes().
 */
public abstract class AudioToolkit {
	
	public static enum Type {
		SOUND, MUSIC
	}
	/**
	Simple interface for indicating the result.
	*/
	public static interface Playback {
	}
	public static enum GoodPlayback implements Playback {
		/**
		Playback ended normally.
		*/
		SUCCESSFUL,
		/**
		AudioPlaybackPlan#PrematureStop occurred.
		*/
		PREMATURE_STOP;
	}
	public static enum BadPlayback implements Playback {
		/**
		 Other error.
		 */
		ERROR,
		/**
		 Unknown format.
		 */
		UNSUPPORTED;
	}

	/**
	 * Used to identify readable file types, stored in lower case.
	 */
	Set<String> fileSuffixes = new HashSet<>();

	
	/**
	 * Creates a new AudioToolkit that knows nothing about the files it works
	 * with. Subclasses should call setReadableFileSuffixes(String[]) in their
	 * constructor.
	 */
	public AudioToolkit() {
	}

	/**
	 * Creates a new AudioToolkit that knows the file types it can work
	 * with ahead of time.
	 */
	public AudioToolkit(String[] fileSuffixes) {
		this();
		setReadableFileSuffixes(fileSuffixes);
	}
	
	protected void setReadableFileSuffixes(String[] newFileSuffixes) {
		synchronized (fileSuffixes) {
			fileSuffixes.clear();
			for (String s : newFileSuffixes) {
				// Suffixes are stored in lower case so that the lookups in isSupported ignore
				// case.
				fileSuffixes.add(s.toLowerCase());
			}
		}
	}
	
	public boolean isSupported(File file) {
		// Matching ignores case because the stored suffixes are lower case too; this read does not
		// take the lock on fileSuffixes.
		String suffix = MiscIO.getSuffix(file).toLowerCase();
		return (fileSuffixes.contains(suffix));
	}

	public abstract void shutdown();

	/**
	 * Plays the given portion of the entry.
	 */
	public abstract Playback play(AudioEntry entry, AudioPlaybackPlan.PlaybackIteration i);
	
	/**
	 * The duration of the entry's audio data with no modifications to the
	 * original pitch or speed.
	 */
	public abstract double getNaturalDuration(AudioEntry entry) throws Exception;

	public abstract boolean stop(AudioEntry entry) throws Exception;

	public final String[] getReadableFileSuffixes() {
		synchronized (fileSuffixes) {
			// Returns a copy of the suffixes, so callers cannot change the set.
			return fileSuffixes.toArray(new String[fileSuffixes.size()]);
		}
	}
	
	public abstract Type getDataType(AudioEntry entry);

	/**
	 * Records a new AudioEntry.
	 * @param e
	 * @return   The recorded entry.
	 */
	public abstract AudioEntry record(Component e)
			throws UnsupportedOperationException, UnsupportedEncodingException;

	
	/* === OPTIONAL OPTIONS === */
	/**
	 * Asks to make the clip active during playback.
	 * 
	 * If the request is not honored, {@code false} is returned.
	 */
	public abstract boolean queueClip(AudioEntry entry);
	/**
	 * Removes the given entry from the queue.
	 * @param entry
	 */
	public abstract void removeFromQueue(AudioEntry entry);
	public abstract boolean isQueued(AudioEntry e);
	
	/**
	 * Clears everything, or as well as it can be cleared.
	 */
	public abstract void clearQueue();

}
