/*
 * Holds a replaceable process-wide AudioRecorder factory; until set is called, get returns one
 * whose create builds a new JavaAudioRecorder each time.
 */
package com.t4l.audio;

public abstract class AudioRecorderFactory {
	
	private static AudioRecorderFactory defaultFactory = new AudioRecorderFactory() {
		public AudioRecorder create() {
			return new JavaAudioRecorder();
		}
	};
	
	public static AudioRecorderFactory get() {
		return defaultFactory;
	}
	
	public static void set(AudioRecorderFactory factory) {
		// Rejecting null keeps get from ever returning null.
		if(factory == null) {
			throw new NullPointerException();
		}
		defaultFactory = factory;
	}
	
	public abstract AudioRecorder create();
	
}
