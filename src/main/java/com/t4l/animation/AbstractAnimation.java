package com.t4l.animation;

import com.t4l.audio.AudioEntry;
import com.t4l.audio.AudioTrack;
import com.t4l.i18n.LocalizedString;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.Vector;

/**
 * Base Animation with empty defaults: no frames, no audio tracks, and a time scale of 1000.
 */
public abstract class AbstractAnimation implements Animation {
	protected Vector audioEntries = new Vector();

	LocalizedString defaultName = new LocalizedString.Basic("Animation.defaultName");

	String name = null;

	public String getName() {
		if (name != null)
			return name;
		// A localized default is used until setName is called.
		return defaultName.getLocalizedText();
	}

	public File[] getAudioFiles() {
		Vector v = new Vector();
		for (int a = 0; a < getAudioTrackCount(); a++) {
			AudioTrack track = getAudioTrack(a);
			for (int b = 0; b < track.getAudioEntryCount(); b++) {
				AudioEntry entry = track.getAudioEntry(b);
				v.add(entry.getFile());
			}
		}
		return (File[]) v.toArray(new File[v.size()]);
	}

	/** Implementing this is optional. */
	public Object getFrame(int frame) {
		return null;
	}

	public abstract int getWidth();

	public abstract int getHeight();

	// ------ Renameable -----------------

	public boolean setName(String s) {
		if (s == null)
			throw new NullPointerException();
		boolean b = s.equals(name);
		name = s;
		return b;
	}

	public boolean isRenameable() {
		return true;
	}

	// ------ Frames ------------

	/* (non-Javadoc)
	 * @see com.t4l.animation.Animation#isFrameAlphaEnabled(int)
	 */
	public boolean isFrameAlphaEnabled(int frame) {
		return false;
	}

	/* (non-Javadoc)
	 * @see com.t4l.animation.Animation#getFrameCount()
	 */
	public int getFrameCount() {
		return 0;
	}

	/* (non-Javadoc)
	 * @see com.t4l.animation.Animation#getAudioTrackCount()
	 */
	public int getAudioTrackCount() {
		return 0;
	}

	/* (non-Javadoc)
	 * @see com.t4l.animation.Animation#getAudioTrack(int)
	 */
	public AudioTrack getAudioTrack(int index) {
		return null;
	}

	public abstract Rectangle[] paint(Graphics2D graphics, float frame);

	public BufferedImage getBufferedImage(int frame) {
		return null;
	}

	/* (non-Javadoc)
	 * @see com.t4l.animation.Animation#getFrameLength(int, int)
	 */
	public int getFrameLength(int which, int denominator) {
		return 0;
	}

	/* (non-Javadoc)
	 * @see com.t4l.animation.Animation#getPreferredTimeScale()
	 */
	public int getPreferredTimeScale() {
		return 1000;
	}

	/* (non-Javadoc)
	 * @see com.t4l.animation.Animation#getLength()
	 */
	public double getLength() {
		// Sum of frame lengths in preferred-time-scale units, converted to seconds. Example: 3
		// frames of 500 at scale 1000 give 1.5.
		double d = 0;
		for (int a = 0; a < getFrameCount(); a++) {
			d += getFrameLength(a, getPreferredTimeScale());
		}
		d /= ((double) getPreferredTimeScale());
		return d;
	}

	/* (non-Javadoc)
	 * @see com.t4l.animation.Animation#setFps(int)
	 */
	public void setFps(int fps) {
		throw new RuntimeException("The program attempted to change the playback " +
				"rate of an animation.  This particular animation did not support " +
				"the ability to change the playback rate.");

	}
	
	/* (non-Javadoc)
	 * @see com.t4l.animation.Animation#canAdjustFps()
	 */
	public boolean canAdjustFps() {
		return false;
	}
	
	/**
	 * Gets a sorted set of audio entries that should be encoded for the animation.
	 * @param animation  Animation from which audio should be gathered. 
	 * @param includeAudioEntriesAfterLastFrame  If <code>true</code>, include the
	 * 		audio entries that would have no corresponding visual frames.
	 * @return A sorted list of AudioEntry objects.
	 */
	public static SortedSet<AudioEntry> getAudioEntries(Animation animation,
						boolean includeAudioEntriesAfterLastFrame) {
		// Get the visual length of the animation.
		double visualTrackDuration = 0;
		// This is arbitrarily chosen.
		int base = 10000;
		for (int a = 0; a < animation.getFrameCount(); a++) {
			// Each frame length is a whole number in 1/10000 second units, so any rounding happens
			// per frame.
			visualTrackDuration += animation.getFrameLength(a, base);
		}
		visualTrackDuration /= base; 

		// We can only add audio entries to the project if there is actually a place
		// for them to go.
		SortedSet<AudioEntry> audioEntries = new TreeSet<AudioEntry>(
							new AudioEntry.Comparator());
		for (int a = 0; a < animation.getAudioTrackCount(); a++) {
			AudioTrack track = animation.getAudioTrack(a);
			for (int b = 0; b < track.getAudioEntryCount(); b++) {
				AudioEntry e = track.getAudioEntry(b);
				// Entries with zero or negative duration are always dropped.
				if (e.getDuration() > 0) {
					double startTime = e.getStartTime();
					
					// If we're including AudioEntries whose startTime begins after
					// the main visual track, we can still include it.
					if (includeAudioEntriesAfterLastFrame || (startTime < visualTrackDuration)) {
						audioEntries.add(e);
					}
				}
			}			
		}	
		
		return audioEntries;
	}
}
