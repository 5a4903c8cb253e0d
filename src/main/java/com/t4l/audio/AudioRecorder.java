package com.t4l.audio;

/**
 * Defines the actions that are involved in recording an AudioEntry.
 */
public interface AudioRecorder {

	public boolean isRecording();

	/**
	 * Stops capture; call this before getAudioEntry.
	 */
	public void stopRecording() throws Exception;

	/**
	 * Prepares the recorder; call this before startRecording.
	 */
	public void initRecorder() throws Exception;

	public void startRecording() throws Exception;

	public AudioEntry getAudioEntry() throws Exception;
}
