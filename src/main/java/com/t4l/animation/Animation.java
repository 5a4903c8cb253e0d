package com.t4l.animation;

import com.t4l.audio.AudioTrack;
import com.t4l.export.Exportable;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.io.File;

/**
 * Representational format for an animation object.
 * 
 * @see com.t4l.animation.Animation#getFrameLength(int, int)
 * @see com.t4l.export.Exportable
 */
public interface Animation extends Exportable {
	/**
	 * Get a display name for this animation.
	 * 
	 * @return String name, this must not return <b>null</b>.
	 */
	public abstract String getName();

	/**
	 * Get array of File instances of the audio sources used
	 * 
	 * @return File[] Audio sources used
	 */
	public abstract File[] getAudioFiles();

	/**
	 * Sets the display name.
	 * 
	 * @param name - a String
	 * @return setName - boolean
	 */
	public boolean setName(String name);

	/**
	 * Returns <b>true</b> (you can rename objects), typically.
	 * 
	 * @return isRenameable()
	 */
	public boolean isRenameable();

	// ____________ frame related stuff _________________

	/**
	 * Returns <b>false</b> for opaque frames, typically.
	 */
	public boolean isFrameAlphaEnabled(int frame);

	/**
	 * Returns the total number of frames.
	 * 
	 * @return frameCount The number of frames in this animation
	 */
	public abstract int getFrameCount();

	/**
	 * Get number of audio-tracks with any audio attached in any way to this.
	 * 
	 * @return Audio-track count
	 */
	public abstract int getAudioTrackCount();

	/**
	 * Get audio-track instance for given track-index
	 * 
	 * @param i Index of track
	 * 
	 * @return AudioTrack Actual AudioTrack instance for given track-index
	 */
	public abstract AudioTrack getAudioTrack(int i);

	/**
	 * Paints the given frame into the given graphics context.
	 * 
	 * @param graphics
	 *          Graphics2D The context into which the object should be painted.
	 * @param frame
	 *          Current frame of the Animation
	 * @return the painted rectangles
	 */
	public abstract Rectangle[] paint(Graphics2D graphics, float frame);

	/**
	 * Gets the length of a single frame, measured in units of
	 * 1/<code>denominator</code> seconds.
	 * 
	 * @param which
	 *          int Index of frame
	 * @param denominator
	 *          int The scale of the length.
	 */
	public abstract int getFrameLength(int which, int denominator);

	/**
	 * Returns a preferred time scale for returning/requesting lengths. This allows
	 * you to define a more precise length for your animations if the default
	 * precision of "milliseconds" isn't good enough.
	 * 
	 * @return getPreferredTimeScale()
	 */
	public abstract int getPreferredTimeScale();

	/**
	 * Gets length of animation, based on the values {@link
	 * #getFrameLength(int,int)} of Animation's frames. The return value is
	 * measured in fractions of a second.
	 */
	public abstract double getLength();

	/**
	 * Sets the frames per second for the Animation.
	 * 
	 * @param fps
	 *          Frames per second.
	 */
	public void setFps(int fps);

	/**
	 * Returns the maximum width of this animation.
	 */
	public abstract int getWidth();

	/**
	 * Returns the maximum height of this animation.
	 */
	public abstract int getHeight();
	
	/**
	 * Returns <b>true</b> if the frame rate can be adjusted with
	 * {@link #setFps(int)}, <b>false</b> otherwise.
	 */
	public boolean canAdjustFps();
}
