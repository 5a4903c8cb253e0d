package com.t4l.audio;

/**
 * A way to easily abstract the content of animations when outputting audio.
 * 
 *
 */
public interface HasAudioEntry {

	/**
	 * Implementations supply the entry used when audio is written out.
	 */
	public AudioEntry getAudioEntry();
}
